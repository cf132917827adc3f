// Stand-in for the host platform: the configuration of a list column (the field it shows).
package kd.bos.list;

public interface IListColumnConfig {
    String getListFieldKey();
}
