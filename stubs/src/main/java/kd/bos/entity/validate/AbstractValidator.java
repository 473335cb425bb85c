// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

/** Checks the data of an operation; a FatalError or Error message leaves its data entity out. */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    public abstract void validate();

    public String getOperateKey() {
        return operateKey;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        if (level != ErrorLevel.Warning) {
            errors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
        }
    }

    /** Runs the check on these data; the messages that leave a data entity out, by data entity. */
    public Map<ExtendedDataEntity, List<String>> run(ExtendedDataEntity[] dataEntities, String operateKey) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        validate();
        return errors;
    }
}
