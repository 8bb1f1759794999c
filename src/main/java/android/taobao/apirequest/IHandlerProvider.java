package android.taobao.apirequest;

/**
 * The handler provider that ApiProxy.setHandlerProvider keeps.
 */
public interface IHandlerProvider {
}
