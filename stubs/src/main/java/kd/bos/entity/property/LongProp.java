// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return 0L;
    }
}
