// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    /** Every entity lives in the one database of the stand-in. */
    public String getDBRouteKey() {
        return "scm";
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
