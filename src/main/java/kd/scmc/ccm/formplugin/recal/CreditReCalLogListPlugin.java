/*
 * Drives the credit recalculation log list so it shows one dimension at a time, with role columns
 * that match that dimension. When the filter panel is built, the dimension filter gets a default
 * value: the combo item equal to CUSTOMERDIMENSION if there is one, otherwise the first item. That
 * default is also stored in the page cache. On each query, setFilter takes the dimension id from
 * an equality filter, or falls back to the cached default and adds it as a filter. It then
 * relabels and shows or hides the role columns, and limits rows by the recaltype show parameter.
 * The cache fallback only has a value after filterContainerInit has run.
 */
package kd.scmc.ccm.formplugin.recal;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ListVisible;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListColumnConfig;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.scmc.ccm.business.helper.DimensionEntryFieldMapper;

/**
 *  重算日志列表插件
 */
public class CreditReCalLogListPlugin extends AbstractListPlugin {

    /**
     * List field keys of the four role columns; at most four role columns can ever be shown or
     * hidden.
     */
    private static final List<String> ROLEFIELDS =
            Arrays.asList(new String[] {"role0.name", "role1.name", "role2.name", "role3.name"});
    // 维度筛选字段key
    public static final String DIMENSION_NAME = "dimension.name";
    public static final String DIMENSION_ID = "dimension.id";

    // pageCache缓存默认维度key
    public static final String CACHE_DIMENSION_KEY = "defaultdimension";
    // 客户维度id
    public static final String CUSTOMERDIMENSION = "849832053305259008";

    /**
     * 为维度过滤字段设置默认值
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Only common filter columns are scanned; the dimension column is matched by its name key,
        // while setFilter later reads the id key.
        final List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            final String fieldName = filterColumn.getFieldName();
            if (DIMENSION_NAME.equals(fieldName)) {
                setDefaultDimension((CommonBaseDataFilterColumn)filterColumn);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Zero is the marker for no dimension selected yet.
        Long dimensionId = 0L;
        final List<QFilter> qFilters = e.getQFilters();
        // Only the first filter on dimension.id with operator "=" and a Long value counts; for
        // example, an "in" filter or a String value is skipped, leaving 0.
        for (QFilter filter : qFilters) {
            // 找到过滤条件中的维度id
            if (DIMENSION_ID.equals(filter.getProperty()) && "=".equals(filter.getCP())
                    && filter.getValue() instanceof Long) {
                dimensionId = (Long)filter.getValue();
                break;
            }
        }
        // 未指定维度时使用缓存的默认维度, 再按维度调整列表显示
        if (dimensionId == 0) {
            // Reads the value written by setDefaultDimension; if it is blank because there were no
            // combo items, dimensionId stays 0 and no dimension filter is added.
            String defaultDimension = getPageCache().get(CACHE_DIMENSION_KEY);
            if (StringUtils.isNotBlank(defaultDimension)) {
                dimensionId = Long.parseLong(defaultDimension);
                // Adding to the event's own filter list restricts the query exactly as if the user
                // had picked the default dimension.
                e.getQFilters().add(new QFilter(DIMENSION_ID, "=", dimensionId));
            }

        }
        // Runs even when dimensionId is still 0, so the role columns are reset on every query.
        modifyListColumnByDimension(dimensionId);
        String reCalType = (String)getView().getFormShowParameter().getCustomParam("recaltype");
        // Added as a custom filter, so the recaltype restriction does not appear in the filter
        // panel.
        e.addCustomQFilter(new QFilter("recaltype", "=", reCalType));
    }

    /**
     * 设置默认维度显示, 默认客户维度, 找不到客户维度则取第一个
     */
    private void setDefaultDimension(CommonBaseDataFilterColumn filterColumn) {
        final List<ComboItem> items = filterColumn.getComboItems();
        if (!CollectionUtils.isEmpty(items)) {
            // The first item is the fallback when no item matches CUSTOMERDIMENSION.
            Object defValue = items.get(0).getValue();
            Optional<ComboItem> customer =
                    items.stream().filter(f -> CUSTOMERDIMENSION.equals(f.getValue())).findFirst();
            if (customer.isPresent()) {
                defValue = customer.get().getValue();
            }
            filterColumn.getDefaultValues().add(defValue);
            // Stored as a string; setFilter parses it back with Long.parseLong, so the item value
            // must be a numeric string.
            getPageCache().put(CACHE_DIMENSION_KEY, defValue.toString());
        }
    }

    /**
     * 按维度调整最多4个角色列的名称和可见性
     */
    private void modifyListColumnByDimension(long dimensionId) {
        DimensionEntryFieldMapper dimensionMapper = new DimensionEntryFieldMapper(dimensionId);
        BillList billList = getControl("billlistap");

        // Visible list columns keyed by list field key, such as "role0.name", so role columns can
        // be looked up by key.
        Map<String, IListColumn> columnMap =
                billList.getShowListColumns().stream().collect(Collectors.toMap(IListColumnConfig::getListFieldKey, col -> col));
        List<String> roleFieldKeys = dimensionMapper.getRoleFieldKeys();

        // 先将角色列隐藏
        for (String roleField : ROLEFIELDS) {
            IListColumn listColumn = columnMap.get(roleField);
            Map<String, Object> userConfigColumnSettings = listColumn.getUserConfigColumnSettings();
            listColumn.setVisible(ListVisible.NOT.getVisible());
            // The user column settings also get the hidden flag, keeping them consistent with the
            // column's own visibility.
            if (userConfigColumnSettings != null) {
                userConfigColumnSettings.put("visible", ListVisible.NOT.getVisible());
            }
        }

        // Role keys map to columns by position, not by name: the key at index 1 labels and shows
        // "role1.name".
        for (int i = 0; i < roleFieldKeys.size(); i++) {
            LocaleString roleName = dimensionMapper.getRoleDisplayName(roleFieldKeys.get(i));
            IListColumn listColumn = columnMap.get("role" + i + ".name");
            listColumn.setCaption(roleName);
            listColumn.setVisible(ListVisible.DEFAULT.getVisible());
            // 同步用户配置列信息中的可见性
            Map<String, Object> userConfigColumnSettings = listColumn.getUserConfigColumnSettings();
            if (userConfigColumnSettings != null) {
                userConfigColumnSettings.put("visible", ListVisible.DEFAULT.getVisible());
            }
        }
    }
}
