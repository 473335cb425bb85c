/*
 * Declares service operations that exchange untyped maps: two saves that return data shaped like
 * their input, a scheme id lookup from a parameter map, and an update keyed by entry id.
 */
package kd.scmc.pm.forecastplan.mservice.api;

import java.util.List;
import java.util.Map;

public interface IForecastPlan {
	public Map<Long, Map<String, Object>> saveForecastPlanSrc(Map<Long, Map<String, Object>> inputParamMap);

	public List<Map<String, Object>> saveForecastPlanBill(List<Map<String, Object>> billInfos);

	public Long getForecastPlanSchemeId(Map<String, Object> param);
    /**
     * 功能描述：更新预测单的供应信息 
     * @param inputParam：
     * 	key:预测单分录的id,value：map
     *          key：供应商，value：values
     */
    public Map<String, Object> updateForecastPlanBillSupplyInfo(Map<Long, Map<Long, Object>> inputParam);
}
