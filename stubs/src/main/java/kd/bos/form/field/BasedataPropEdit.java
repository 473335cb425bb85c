// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** A column showing a property of a basedata field's object, such as its name. */
public class BasedataPropEdit extends FieldEdit {
    private String refBasedataProp;
    private String refDisplayProp;
    private LocaleString displayName;

    public String getRefBasedataProp() {
        return refBasedataProp;
    }

    public void setRefBasedataProp(String refBasedataProp) {
        this.refBasedataProp = refBasedataProp;
    }

    public String getRefDisplayProp() {
        return refDisplayProp;
    }

    public void setRefDisplayProp(String refDisplayProp) {
        this.refDisplayProp = refDisplayProp;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
