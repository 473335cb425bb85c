// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

/** Checks the data of an operation; a FatalError or Error message stops the operation. */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private final List<String> errors = new ArrayList<>();

    public abstract void validate();

    public String getOperateKey() {
        return operateKey;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        if (level != ErrorLevel.Warning) {
            errors.add(message);
        }
    }

    /** Runs the check on these data; the messages that stop the operation. */
    public List<String> run(ExtendedDataEntity[] dataEntities, String operateKey) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        validate();
        return errors;
    }
}
