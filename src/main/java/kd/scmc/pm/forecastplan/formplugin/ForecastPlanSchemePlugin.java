/*
 * Refreshes the data model's cache each time a row is added on the scheme form.
 */
package kd.scmc.pm.forecastplan.formplugin;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;

/**
 * @描述: 预测计划方案表单插件.
 */
public class ForecastPlanSchemePlugin extends AbstractBasePlugIn{
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		//更新缓存
		getModel().updateCache();
	}
}
