package kd.scmc.pm.forecastplan.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 物料需求预测模板列表插件
 */
public class ForecastPlanTplListPlugin extends AbstractListPlugin {

}
