/*
 * Value object for used and total space, both nullable Longs. Equality and hashing are null-safe
 * over the two fields. Its getters let PropertyBean.getProperty read the fields under the keys
 * "used" and "total".
 */
package app.network;

public class SpaceAllocation extends PropertyBean {
    private Long used;
    private Long total;

    public Long getTotal() {
        return total;
    }

    public Long getUsed() {
        return used;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SpaceAllocation)) return false;

        SpaceAllocation that = (SpaceAllocation) o;

        // A null field equals only null, so used=null and used=0 make two objects unequal.
        if (used != null ? !used.equals(that.used) : that.used != null) return false;
        return total != null ? total.equals(that.total) : that.total == null;
    }

    @Override
    public int hashCode() {
        int result = used != null ? used.hashCode() : 0;
        // Null contributes 0. For used=null and total=5 the hash is 31*0 + Long.hashCode(5) = 5.
        result = 31 * result + (total != null ? total.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SpaceAllocation{" +
                "used=" + used +
                ", total=" + total +
                '}';
    }
}
