// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.stub.Meta;

/** A form's controls as designed: one entry control per entry, one column per entry field. */
public class FormMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(Meta.Form form) {
        for (Meta.Entity entry : form.entries.values()) {
            EntryAp entryAp = new EntryAp();
            entryAp.setId(entry.key);
            entryAp.setKey(entry.key);
            for (Meta.Field f : entry.fields.values()) {
                EntryFieldAp column = new EntryFieldAp();
                column.setId(f.key);
                column.setKey(f.key);
                column.setName(new LocaleString(f.caption == null ? f.key : f.caption));
                if ("qty".equals(f.type)) {
                    QtyField field = new QtyField();
                    field.setId(f.key);
                    field.setKey(f.key);
                    field.setName(column.getName());
                    column.setField(field);
                } else {
                    column.setField(f);
                }
                entryAp.getItems().add(column);
            }
            items.add(entryAp);
        }
    }

    public void bindEntityMetadata(EntityMetadata entityMetadata) {
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
