package app.ads3;

import com.taldevio.v.R;

/** String arrays of the file browser (labels and the values they stand for). */
public final class ArrayIds {
    public static final int paymentItems1 = R.array.payment_items1;
    public static final int paymentItems2 = R.array.payment_items2;
    public static final int paymentItems4 = R.array.payment_items4;
    public static final int paymentItemsDro = R.array.payment_items_dro;
    public static final int paymentItemsNoDro = R.array.payment_items_no_dro;
    public static final int paymentValues1 = R.array.payment_values1;
    public static final int paymentValues2 = R.array.payment_values2;
    public static final int paymentValues4 = R.array.payment_values4;
    public static final int paymentValuesDro = R.array.payment_values_dro;
    public static final int paymentValuesNoDro = R.array.payment_values_no_dro;
    public static final int viewModeItems = R.array.view_mode_items;
    public static final int viewModeValues = R.array.view_mode_values;
}
