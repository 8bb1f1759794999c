/*
 * Receives each result code, message string and payload that PersistentConnection delivers.
 */
package android.taobao.persistconnection;

/**
 * 长连接结果通知接口
 * 
 *
 */
public interface PersistentConnectionObserver{
    void onGetPersistentMsgDone(int pErrorCode,String pErrorMessage, byte[] dataAsBytes);
}
