// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    Object get(int index);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(int index);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);
}
