/*
 * Attaches the same UsedValidation as deletion; because the operate key here is not "delete",
 * blocked schemes get the cannot-modify message instead.
 */
package kd.scmc.pm.forecastplan.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scmc.pm.forecastplan.opplugin.validation.UsedValidation;

/**
 * 功能描述：预测计划方案，保存操作插件 
 */
public class ForecastPlanSchemeSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new UsedValidation());
	}
}
