// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    private String baseEntityId;
    private String displayProp = "name";

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The property of the referenced object the field shows: name unless the metadata says otherwise. */
    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}
