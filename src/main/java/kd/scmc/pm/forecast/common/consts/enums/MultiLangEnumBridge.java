/*
 * Holds a default text, a resource ID and a system type, and passes all three to
 * ResManager.loadKDString on every call to loadKDString. Nothing is looked up or stored at
 * construction.
 */
package kd.scmc.pm.forecast.common.consts.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 多语言枚举桥接：枚举名称按资源号取多语言文本
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(this.description, this.resourceID, this.systemType);
    }
}
