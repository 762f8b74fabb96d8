/*
 * Preference dialog that edits one stored int with a slider, an optional auto checkbox and, for
 * the capture sound key while flash is on, an extra checkbox. The stored int is -1 for auto,
 * otherwise slider progress plus offset. onCreateDialogView reads the stored value and converts it
 * to progress, onProgressChanged tracks user drags and refreshes the label through
 * updateValueText, and onDialogClosed converts back, persists and notifies the change listener.
 * setMode, setMax and setOffset take effect only if called before the dialog opens, since the view
 * applies them when it is built.
 */
package com.taldevio.util.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ads3.ResourceIds;
import app.util.FormatUtils;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
	private LinearLayout captureSoundLayout;
	private CheckBox captureSoundBox;
	
	private DRApp app;
	private final Context context;
	
	private final String key;
	
	private SeekBar seekBar;
	private TextView valueView, titleView;
	
	private CheckBox autoCheckBox;
	
	private final String text;
	
	private int mode = 0; // 0 - regular, 1 - temperature in C and F, 2 - storage space, 3 - value with "g" suffix
	
	private boolean showAutoOption = true;
	
	private int defaultValue = 0;
	/**
	 * Holds slider progress while the dialog is open, and the stored form (progress plus offset,
	 * or -1 for auto) otherwise.
	 */
	private int value = 0;
	/**
	 * Added to progress to get the stored and shown value; with offset 10, a stored 30 puts the
	 * slider at 20.
	 */
	private int offset = 0;
	private int max = 100;
	
	public SeekBarPreference(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		
		this.context = context;
		
		key = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
		text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
		// The slider's range and the value shown while nothing is stored, e.g. the storage limits.
		max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", max);
		defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", defaultValue);
		
		// Any hint attribute, whatever its value, removes the auto checkbox row.
		if(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "hint") != null)
			showAutoOption = false;
	}
	
	private void setControlsVisibility(int visibility) {
		
		valueView.setVisibility(visibility);
		seekBar.setVisibility(visibility);
		
	}
	
	private void updateValueText() {
		
		// The label shows the stored form, not raw progress.
		int val = value + offset;
		
		String str;
		
		switch(mode) {
			
			case 1:
				
				str = val + " \u2103 / " + FormatUtils.toFahrenheit(val) + " \u2109";
				
				break;
				
			case 2:
				
				// When appType is 7 the value is shown as a percentage of the whole range, max +
				// offset; otherwise it counts megabytes, so 512 becomes 536870912 bytes before
				// formatting.
				if(DRApp.appType == 7) {
					
					str = FormatUtils.percentOf(val, (max + offset)) + "%";
					
				} else {
					
					// The long cast keeps large values from overflowing int: 2048 MB is 2147483648
					// bytes, one past Integer.MAX_VALUE.
					str = FormatUtils.formatBytes((long)val * 1048576L);
					
				}
				
				break;
				
			case 3:
				
				str = FormatUtils.formatPercent(val) + "g";
				
				break;
				
			default:
				
				str = (val + (text != null ? text : ""));
				
				break;
			
		}
		
		valueView.setText(str);
		
	}
	
	public void setMode(int mode) {
		
		this.mode = mode;
		
	}
	
	@Override
	protected View onCreateDialogView()
	{
		CharSequence s;
		
		// The title is chosen by key, and it appears only in the auto row.
		if(key.equals("video_accel"))
			s = context.getText(ResourceIds.videoAccelOptionTitle);
		else if(key.equals("overheat_battery_temp"))
			s = context.getText(ResourceIds.batteryTempOptionTitle);
		else if(key.equals("storage_space_video") || key.equals("storage_space_photo"))
			s = context.getText(ResourceIds.storageSpaceOptionTitle);
		else
			s = context.getText(ResourceIds.defaultOptionTitle);
		
		LinearLayout l = new LinearLayout(context);
		l.setOrientation(LinearLayout.VERTICAL);
		l.setPadding(6, 6, 6, 6);
		
		if(showAutoOption) {
			
			LinearLayout l2 = new LinearLayout(context);
			l2.setOrientation(LinearLayout.HORIZONTAL);
			l2.setPadding(6,6,6,6);
			l2.setGravity(Gravity.CENTER_HORIZONTAL);
			
			autoCheckBox = new CheckBox(context);
			
			l2.addView(autoCheckBox);
			
			titleView = new TextView(context);
			titleView.setTextSize(20);
			titleView.setText(s);
			l2.addView(titleView);
			
			l.addView(l2);
			
			autoCheckBox.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Checking auto hides the slider, the label and the capture sound row.
					if(((CheckBox)view).isChecked()) {
						
						setControlsVisibility(View.INVISIBLE);
						
						if(captureSoundLayout != null)
							captureSoundLayout.setVisibility(View.INVISIBLE);
						
					} else {
						
						setControlsVisibility(View.VISIBLE);
						
						// Leaving auto when the stored value is -1: the slider gets its range and
						// starts at defaultValue, converted to progress by subtracting offset.
						if(value == -1) {
							onProgressChanged(seekBar, defaultValue, false);
							seekBar.setMax(max);
							setValue(defaultValue - offset);
						}
						
						if(captureSoundLayout != null) {
							
							captureSoundLayout.setVisibility(View.VISIBLE);
							
							// The capture sound checkbox still wins: while it is checked the
							// slider stays hidden.
							if(captureSoundBox.isChecked())
								setControlsVisibility(View.INVISIBLE);
							
						}
						
					}
					
				}
			});
			
		}
		
		valueView = new TextView(context);
		valueView.setGravity(Gravity.CENTER_HORIZONTAL);
		valueView.setTextSize(25);
		
		LayoutParams l1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		l.addView(valueView, l1);
		
		seekBar = new SeekBar(context);
		seekBar.setOnSeekBarChangeListener(this);
		l.addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		app = (DRApp)context.getApplicationContext();
		
		// This row is built only for key capture_sound while app.flashOn is set; its checkbox is
		// read from and written to capture_sound_off, separate from this preference's own value.
		if(app.flashOn && key.equals("capture_sound")) {
			
			captureSoundLayout = new LinearLayout(context);
			captureSoundLayout.setOrientation(LinearLayout.HORIZONTAL);
			captureSoundLayout.setPadding(6, 18, 6, 18);
			captureSoundLayout.setGravity(Gravity.LEFT);
			
			captureSoundBox = new CheckBox(context);
			captureSoundLayout.addView(captureSoundBox);
			
			TextView captureSoundText = new TextView(context);
			captureSoundText.setTextSize(12);
			captureSoundText.setText(context.getString(ResourceIds.captureSoundOffText));
			
			captureSoundLayout.addView(captureSoundText);
			 
			l.addView(captureSoundLayout);
			
			if(app.sharedPrefs.getBoolean("capture_sound_off", Voyager.defaultCaptureSoundOff2))
				captureSoundBox.setChecked(true);
			else
				captureSoundBox.setChecked(false);
				
			captureSoundBox.setOnClickListener(new View.OnClickListener()
			{
                @Override
                public void onClick(View view)
                {
                	if(((CheckBox)view).isChecked())
						setControlsVisibility(View.INVISIBLE);
					else
						setControlsVisibility(View.VISIBLE);
                    
                }
            });
			
		}
		
		// The value is reread on each opening, so the dialog starts from what was last persisted.
		if(shouldPersist())
			value = getPersistedInt(defaultValue);
		
		if(value == -1) {
			
			if(autoCheckBox != null) autoCheckBox.setChecked(true);
			setControlsVisibility(View.INVISIBLE);
			
			if(captureSoundLayout != null) {
				
				captureSoundLayout.setVisibility(View.INVISIBLE);
				
			}
			
		} else {
			
			if(autoCheckBox != null) autoCheckBox.setChecked(false);
			setControlsVisibility(View.VISIBLE);
			
			value -= offset;
			
			// Max is applied before progress so the progress isn't clamped to an older range.
			seekBar.setMax(max);
			seekBar.setProgress(value);
			updateValueText();
			
			if(captureSoundLayout != null) {
				
				captureSoundLayout.setVisibility(View.VISIBLE);
				
				if(captureSoundBox.isChecked())
					setControlsVisibility(View.INVISIBLE);
				
			}
			
		}
		
		return l;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		if(positiveResult) {
			
			// Auto saves -1; otherwise progress is converted back to stored form, e.g. 20 + 10 =
			// 30.
			if(autoCheckBox != null && autoCheckBox.isChecked())
				value = -1;
			else
				value += offset;
			
			if(captureSoundLayout != null) {
				
				// In auto mode capture_sound_off is reset to false instead of being taken from the
				// hidden checkbox.
				if(value == -1)
					app.prefsEditor.putBoolean("capture_sound_off", false).commit();
				else
					app.prefsEditor.putBoolean("capture_sound_off", captureSoundBox.isChecked()).commit();
				
			}
			
			if(shouldPersist())
				persistInt(value);
			
			callChangeListener(Integer.valueOf(value));
			
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Only user drags change value; programmatic setProgress calls just refresh the label.
		if(fromUser)
			value = progress;
		
		updateValueText();
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seek)
	{
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seek)
	{
	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		super.onSetInitialValue(restorePersistedValue, defaultValue);
		
		// When restoring, a preference that doesn't persist starts at 0; otherwise the supplied
		// default object must be an Integer.
		if(restorePersistedValue)
			value = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
		else
			value = (Integer)defaultValue;
	}
	
	public void setDefaultIntValue(int defValue) {
		
		defaultValue = defValue;
		
	}
	
	public void setMax(int max) {
		
		this.max = max;
		
	}
	
	public void setOffset(int offset) {
		
		this.offset = offset;
		
	}
	
	/**
	 * Takes progress units, not the stored form, and moves the slider only once the dialog view
	 * exists.
	 */
	public void setValue(int value)
	{
		this.value = value;
		if(seekBar != null)
			seekBar.setProgress(value);
	}
	
}
