// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }
}
