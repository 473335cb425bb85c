/*
 * Exposes forecast plan operations as a service by passing each call to a business helper and
 * logging around it. Each method writes its input as JSON to both the plain log and the track log
 * before the call, then writes the result after. The helper's result is returned unchanged, and no
 * state is shared beyond the two static loggers.
 */
package kd.scmc.pm.forecastplan.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.scmc.pm.forecastplan.business.helper.ForecastPlanBillHelper;
import kd.scmc.pm.forecastplan.business.helper.ForecastPlanSchemeHelper;
import kd.scmc.pm.forecastplan.business.helper.ForecastPlanSrcHelper;
import kd.scmc.pm.forecastplan.mservice.api.IForecastPlan;

public class ForecastPlanImpl implements IForecastPlan {
    /**
     * Track log tagged with the "pm" module and used for start and end entries. Its messages are
     * localized through ResManager, with the serialized value substituted at %1$s.
     */
    private static final TrackLogService trackLog = new TrackLogService(ForecastPlanImpl.class, "pm");
    private static final Log log = LogFactory.getLog(ForecastPlanImpl.class);

    /**
     * Resolves a scheme id from the given parameters through ForecastPlanSchemeHelper. The id is
     * logged as is, so a null result is logged as null.
     */
    @Override
    public Long getForecastPlanSchemeId(Map<String, Object> param) {
        log.info("获取计划方案id入参为：" + SerializationUtils.toJsonString(param));
        trackLog.startInfo(String.format(ResManager.loadKDString("获取计划方案id入参为：%1$s", "ForecastPlanImpl_9", "scmc-pm-forecast", new Object[0]),
                SerializationUtils.toJsonString(param)));
        // If the helper throws, no end entry is written to either log; the same holds for the
        // other methods.
        Long forecastPlanSchemeId = ForecastPlanSchemeHelper.getForecastPlanSchemeId(param);
        log.info("获取计划方案id出参为：" + forecastPlanSchemeId);
        trackLog.endInfo(String.format(ResManager.loadKDString("获取计划方案id出参为：%1$s", "ForecastPlanImpl_10", "scmc-pm-forecast", new Object[0]),
                forecastPlanSchemeId));
        return forecastPlanSchemeId;
    }

    /**
     * Saves plan bills described as field maps through ForecastPlanBillHelper and returns the
     * helper's list of result maps.
     */
    @Override
    public List<Map<String, Object>> saveForecastPlanBill(List<Map<String, Object>> billInfos) {
        log.info("保存的采购预测计划入参为：" + SerializationUtils.toJsonString(billInfos));
        trackLog.startInfo(String.format(ResManager.loadKDString("保存的采购预测计划入参为：%1$s", "ForecastPlanImpl_11", "scmc-pm-forecast", new Object[0]),
                SerializationUtils.toJsonString(billInfos)));
        List<Map<String, Object>> result = ForecastPlanBillHelper.saveForecastPlanBill(billInfos);
        log.info("保存的采购预测计划出参为：" + SerializationUtils.toJsonString(result));
        trackLog.endInfo(String.format(ResManager.loadKDString("保存的采购预测计划出参为：%1$s", "ForecastPlanImpl_12", "scmc-pm-forecast", new Object[0]),
                SerializationUtils.toJsonString(result)));
        return result;
    }

    /**
     * Saves plan source records given in a Long-keyed map through ForecastPlanSrcHelper and
     * returns the helper's Long-keyed result map.
     */
    @Override
    public Map<Long, Map<String, Object>> saveForecastPlanSrc(Map<Long, Map<String, Object>> inputParamMap) {
        log.info("保存的采购预测计划来源入参为：" + SerializationUtils.toJsonString(inputParamMap));
        trackLog.startInfo(String.format(ResManager.loadKDString("保存的采购预测计划来源入参为：%1$s", "ForecastPlanImpl_13", "scmc-pm-forecast", new Object[0]),
                SerializationUtils.toJsonString(inputParamMap)));
        Map<Long, Map<String, Object>> result = ForecastPlanSrcHelper.saveForecastPlanSrc(inputParamMap);
        log.info("保存的采购预测计划来源出参为：" + SerializationUtils.toJsonString(result));
        trackLog.endInfo(String.format(ResManager.loadKDString("保存的采购预测计划来源出参为：%1$s", "ForecastPlanImpl_14", "scmc-pm-forecast", new Object[0]),
                SerializationUtils.toJsonString(result)));
        return result;
    }

	/**
	 * Updates the current-period supply quantity of plan bills through ForecastPlanBillHelper. The
	 * nested Long-keyed input is passed on unchanged.
	 */
	@Override
	public Map<String, Object> updateForecastPlanBillSupplyInfo(Map<Long, Map<Long, Object>> inputParam) {
		log.info("更新本期供应数量入参为：" + SerializationUtils.toJsonString(inputParam));
        trackLog.startInfo(String.format(ResManager.loadKDString("更新本期供应数量入参为：%1$s", "ForecastPlanImpl_15", "scmc-pm-forecast", new Object[0]),
                SerializationUtils.toJsonString(inputParam)));
        Map<String, Object> result = ForecastPlanBillHelper.updateForecastPlanBillSupplyInfo(inputParam);
        log.info("更新本期供应数量出参为：" + SerializationUtils.toJsonString(result));
        trackLog.endInfo(String.format(ResManager.loadKDString("更新本期供应数量出参为：%1$s", "ForecastPlanImpl_16", "scmc-pm-forecast", new Object[0]),
                SerializationUtils.toJsonString(result)));
		return result;
	}
}
