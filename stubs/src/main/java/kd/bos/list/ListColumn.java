// Stand-in for the host platform: a list column with its caption, visibility and user settings.
package kd.bos.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.ListVisible;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private final Map<String, Object> userConfigColumnSettings = new HashMap<>();
    private LocaleString caption;
    private int visible = ListVisible.DEFAULT.getVisible();

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
        this.caption = new LocaleString(listFieldKey);
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public Map<String, Object> getUserConfigColumnSettings() {
        return userConfigColumnSettings;
    }

    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public LocaleString getCaption() {
        return caption;
    }

    @Override
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
