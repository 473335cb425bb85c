/*
 * Collects the importable properties of an entity type into a map from property name to property.
 * getAllEnableImportField walks only the type's own property collection. It keeps basedata,
 * date-time, date, combo, text and decimal properties whose isImportable is true, and leaves out
 * every other property kind.
 */
package kd.scmc.pm.forecastplan.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;

public class MetaDateHelper {

    /**
     * 获取所有能导入的字段
     *
     * @param dataEntityType 实体的元数据
     * @return 能导入字段的所有字段名和对应的元数据
     */
    public static Map<String, IDataEntityProperty> getAllEnableImportField(IDataEntityType dataEntityType) {
        Map<String, IDataEntityProperty> result = new HashMap<>(10);
        // A null type gives an empty map rather than null, so callers can iterate the result
        // directly.
        if (dataEntityType == null) {
            return result;
        }
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // Properties of nested entry types are never reached, because an entry property matches
        // none of the six branches and its children are not walked.
        for (IDataEntityProperty dataEntityProperty : properties) {
            String name = dataEntityProperty.getName();
            // The branches are tried in order and the first matching instanceof decides, so each
            // property is checked against one importable flag and added at most once.
            if (dataEntityProperty instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) dataEntityProperty;
                if (basedataProp.isImportable()) {
                    result.put(name, basedataProp);
                }
            } else if (dataEntityProperty instanceof DateTimeProp) {
                DateTimeProp dateTimeProp = (DateTimeProp) dataEntityProperty;
                if (dateTimeProp.isImportable()) {
                    result.put(name, dateTimeProp);
                }
            } else if (dataEntityProperty instanceof DateProp) {
                DateProp dateProp = (DateProp) dataEntityProperty;
                if (dateProp.isImportable()) {
                    result.put(name, dateProp);
                }
            } else if (dataEntityProperty instanceof ComboProp) {
                ComboProp comboProp = (ComboProp) dataEntityProperty;
                if (comboProp.isImportable()) {
                    result.put(name, comboProp);
                }
            } else if (dataEntityProperty instanceof TextProp) {
                TextProp textProp = (TextProp) dataEntityProperty;
                if (textProp.isImportable()) {
                    result.put(name, textProp);
                }
            } else if (dataEntityProperty instanceof DecimalProp) {
                DecimalProp decimalProp = (DecimalProp) dataEntityProperty;
                if (decimalProp.isImportable()) {
                    result.put(name, decimalProp);
                }
            }

        }
        return result;
    }
}
