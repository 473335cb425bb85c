// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    String getPageId();

    String getEntityId();

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    <T> T getControl(String key);

    IFormView getParentView();

    IFormView getView(String pageId);

    <T> T getService(Class<T> type);

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message, int duration);

    void showMessage(String message, String detail, MessageTypes type);

    void showErrMessage(String message, String title);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showLoading(LocaleString message);

    void showProgressLoading(LocaleString message, int progress);

    void hideLoading();

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void download(String url);

    void invokeOperation(String operateKey);

    void sendFormAction(IFormView view);
}
