// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.stub;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.BillList;

/** Controls built from form metadata. */
public final class Controls {
    private Controls() {
    }

    /** The edit of a field by its metadata type: basedata, qty, text, or a plain field edit. */
    public static FieldEdit edit(String key, String type, String entryKey) {
        FieldEdit edit;
        switch (type) {
            case "basedataprop": edit = new BasedataPropEdit(); break;
            case "basedata": edit = new BasedataEdit(); break;
            case "qty": edit = new QtyEdit(); break;
            case "text": edit = new TextEdit(); break;
            default: edit = new FieldEdit();
        }
        edit.setKey(key);
        edit.setEntryKey(entryKey);
        return edit;
    }

    /** The edit of a metadata field; a basedataprop column knows its field, property and caption. */
    public static FieldEdit edit(Meta.Field f, String entryKey) {
        FieldEdit edit = edit(f.key, f.type, entryKey);
        if (edit instanceof BasedataPropEdit) {
            ((BasedataPropEdit) edit).setRefBasedataProp(f.ref);
            ((BasedataPropEdit) edit).setRefDisplayProp(f.display);
            ((BasedataPropEdit) edit).setDisplayName(new LocaleString(f.caption));
        }
        return edit;
    }

    /** The control of that key on the form, or null when the form has none. */
    public static Control build(Meta.Form form, String key, boolean list) {
        if (list) {
            return "billlistap".equals(key) ? named(new BillList(), key) : null;
        }
        Meta.Field field = form.fields.get(key);
        if (field != null) {
            return edit(field, null);
        }
        Meta.Entity entry = form.entry(key);
        if (entry != null) {
            EntryGrid grid = named(new EntryGrid(), key);
            entry.fields.values().forEach(f -> grid.getItems().add(edit(f, key)));
            return grid;
        }
        for (Meta.Entity e : entries(form)) {
            if (e.fields.containsKey(key)) {
                return edit(e.fields.get(key), e.key);
            }
        }
        String type = form.controls.get(key);
        if (type == null) {
            return null;
        }
        switch (type) {
            case "button": return named(new Button(), key);
            case "toolbar": return named(new Toolbar(), key);
            case "progressbar": return named(new ProgressBar(), key);
            case "attachmentpanel": return named(new AttachmentPanel(), key);
            default: return named(new Container(), key);
        }
    }

    private static java.util.List<Meta.Entity> entries(Meta.Entity e) {
        java.util.List<Meta.Entity> all = new java.util.ArrayList<>();
        for (Meta.Entity child : e.entries.values()) {
            all.add(child);
            all.addAll(entries(child));
        }
        return all;
    }

    private static <T extends Control> T named(T control, String key) {
        control.setKey(key);
        return control;
    }
}
