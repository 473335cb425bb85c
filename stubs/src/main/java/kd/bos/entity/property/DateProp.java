// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {}
