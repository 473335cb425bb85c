/*
 * Attaches UsedValidation to this operation, so each scheme still referenced by a forecast plan
 * source or bill record is rejected with a fatal error.
 */
package kd.scmc.pm.forecastplan.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scmc.pm.forecastplan.opplugin.validation.UsedValidation;

public class ForecastPlanSchemeDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new UsedValidation());
	}

}
