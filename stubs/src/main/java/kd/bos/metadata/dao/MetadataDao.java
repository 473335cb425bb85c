// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.stub.Meta;

/** Design-time metadata of a form, read afresh on every call so callers may change it. */
public class MetadataDao {
    /** The metadata id of a form is its number. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        Meta.Form form = Meta.form(id);
        return category == MetaCategory.Form ? new FormMetadata(form) : new EntityMetadata();
    }
}
