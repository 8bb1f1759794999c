// Stand-in for the library's marker of objects sent as API parameters.
package android.taobao.common.i;

public interface IMTOPDataObject {
}
