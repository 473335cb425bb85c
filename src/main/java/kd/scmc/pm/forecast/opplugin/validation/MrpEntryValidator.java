/*
 * For every bill under validation, walks its mrpentry rows and adds one error-level message for
 * each row whose mrp_entryid is 0, naming the bill number and row seq. Neither loop breaks, so
 * every such row in every bill is reported. A bill with no MRP rows raises nothing.
 */
package kd.scmc.pm.forecast.opplugin.validation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * <p>
 * 预测拆分前校验MRP分录：每行须有MRP分录ID，拆分后按它标记已拆分并反写MRP。
 * 没有MRP分录的单据不在此拦截，拆分时记为拆分失败
 */
public class MrpEntryValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            for (DynamicObject mrpRow : bill.getDynamicObjectCollection("mrpentry")) {
                if (mrpRow.getLong("mrp_entryid") == 0) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("拆分结果%1$s第%2$s行MRP分录没有MRP分录ID。",
                            "MrpEntryValidator_0", "scmc-pm-forecast"), bill.getString("billno"), mrpRow.getInt("seq")),
                            ErrorLevel.Error);
                }
            }
        }
    }
}
