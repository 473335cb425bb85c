/*
 * Rejects forecast plan schemes that are still in use. It gathers the primary keys of all entities
 * under validation and runs one query against pm_forecastplansrc and one against
 * pm_forecastplanbill for records whose forecastplanscheme is among those keys. It then collects
 * the referenced scheme keys and adds a fatal message to each entity found among them. The message
 * speaks of deletion when the operate key is "delete" and of modification otherwise.
 */
package kd.scmc.pm.forecastplan.opplugin.validation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 功能描述：预测计划方案 删除与保存时的校验
 * 1、如果预测方案，被预测计划与预测计划单引用，则不可删除或修改
 * 
 */
public class UsedValidation extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        List<Long> ids = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // The cast assumes a Long primary key; the same cast is repeated below so the values
            // compare equal against the collected scheme keys.
            Long id = (Long)data.getPkValue();
            ids.add(id);
        }
        // 查询引用预测方案
        QFilter[] qFilter = {new QFilter("forecastplanscheme", "in", ids)};
        // 预测计划
        DynamicObject[] stockPlanSrcBills =
            BusinessDataServiceHelper.load("pm_forecastplansrc", "id,forecastplanscheme", qFilter);
        DynamicObject[] stockPlanBills =
            BusinessDataServiceHelper.load("pm_forecastplanbill", "id,forecastplanscheme", qFilter);
        // May hold duplicates when several records share a scheme; contains below is still
        // correct, just a linear scan for each entity.
        List<Long> usedIds = new ArrayList<>(16);
        for (DynamicObject stockPlanSrcBill : stockPlanSrcBills) {
            DynamicObject scheme = stockPlanSrcBill.getDynamicObject("forecastplanscheme");
            // Records with an empty scheme reference are skipped so getPkValue is never called on
            // null.
            if (scheme != null) {
                usedIds.add((Long)scheme.getPkValue());
            }
        }
        // 预测计划单
        for (DynamicObject stockPlanBill : stockPlanBills) {
            DynamicObject scheme = stockPlanBill.getDynamicObject("forecastplanscheme");
            if (scheme != null) {
                usedIds.add((Long)scheme.getPkValue());
            }
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            Long id = (Long)data.getPkValue();
            // 方案已被单据引用，不允许删除或修改
            if (usedIds.contains(id)) {
                String operateKey = getOperateKey();
                // Only the exact key "delete" selects the deletion message; save or any other
                // operation using this validator gets the modification message.
                if ("delete".equals(operateKey)) {
                    // 预测计划方案已经有单据引用，不可以删除。
                    addMessage(dataEntity,
                        ResManager.loadKDString("预测计划方案已经有单据引用，不可以删除。", "UsedValidation_2", "scmc-pm-forecast"),
                        ErrorLevel.FatalError);
                } else {
                    // 预测计划方案已经有单据引用，不可以修改。
                    addMessage(dataEntity,
                        ResManager.loadKDString("预测计划方案已经有单据引用，不可以修改。", "UsedValidation_3", "scmc-pm-forecast"),
                        ErrorLevel.FatalError);
                }

            }
        }
    }

}
