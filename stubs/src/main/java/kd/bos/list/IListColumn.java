// Stand-in for the host platform: a column shown by a list.
package kd.bos.list;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn extends IListColumnConfig {
    Map<String, Object> getUserConfigColumnSettings();

    void setVisible(int visible);

    void setCaption(LocaleString caption);
}
