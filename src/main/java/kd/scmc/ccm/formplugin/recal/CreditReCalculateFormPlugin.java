/*
 * Runs the credit recalculation form in two tabs: a selection tab where the user picks a
 * dimension, optional role values and a begin date, queries matching credit archives, and starts a
 * recalculation, and a progress tab that tracks the running task. Starting a recalculation
 * validates the schemes and builds subtasks split into six-month date windows. It stores the
 * mutex, log and task rows in one transaction, then runs the subtask groups in order on a pool
 * thread. The progress bar polls the task row until its status leaves A, then shows the result
 * entry from the log or the error message. Confirm or cancel then clears the task info, the mutex
 * and the cached task id. The page cache shares the task id and the dimension id between events,
 * and getEntityType reads the dimension id to retype the role fields.
 */
package kd.scmc.ccm.formplugin.recal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.helper.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.pojo.BillStrategy;
import kd.scmc.ccm.business.pojo.CreditElement;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.EntityConfig;
import kd.scmc.ccm.business.pojo.Field;
import kd.scmc.ccm.business.pojo.Role;
import kd.scmc.ccm.business.pojo.recal.ReCalTaskParam;
import kd.scmc.ccm.business.service.recal.CreditReCalMutexManager;
import kd.scmc.ccm.business.service.recal.CreditReCalService;
import kd.scmc.ccm.business.service.recal.CreditReCalTaskManager;
import kd.scmc.ccm.business.service.scheme.ICreditSchemeService;
import kd.scmc.ccm.common.helper.CcmAppParamHelper;
import kd.scmc.ccm.common.helper.PermissionHelper;
import kd.scmc.ccm.common.util.DateUtil;
import kd.scmc.ccm.common.util.MetadataUtils;

/**
 * 信用重算/初始化表单插件
 */
public class CreditReCalculateFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ProgresssListener, HyperLinkClickListener {

    /**
     * Number of role slots (role0 to role3) on the filter fields, the archive entry and the result
     * entry; the loops in registerListener, dimensionChange and queryCreditArchive all step
     * through this many slots.
     */
    public static final int DIMENSION_COUNT = 4;

    public static final String    DIMENSION             = "dimension_f";
    public static final String    ARCHIVEENTRY          = "archiveentry";
    public static final String    RESULTENTRY           = "resultentry";
    /**
     * Each name is both an alias produced by getArchiveSelector and an archive entry field key, so
     * queryCreditArchive can copy values across by name; the two lists must stay in step.
     */
    private static final List<String> ARCHIVEENTRYFIELDS    = Arrays.asList("archiveid", "dimension", "orgscope", "mainorg", "scheme", "quotatype", "role0", "role1", "role2", "role3", "currency", "singlecurcontrol", "quota", "balance", "initdate", "recaldate");
    /**
     * Archive entry fields that are base data; their query values are ids, so they are written to
     * the field plus "_id" and loadRefence later fills in the referenced objects.
     */
    private static final Set<String>      ARCHIVEENTRYBASEDATAFIELDS    = new HashSet<>(Arrays.asList("dimension", "mainorg", "scheme", "role0", "role1", "role2", "role3", "currency"));
    /**
     * Result entry fields, matching the aliases in getReCalLogSelector one to one.
     */
    private static final List<String> RESULTENTRYFIELDS     = Arrays.asList("archiveid_r", "role0_r", "role1_r", "role2_r", "role3_r", "orgscope_r", "mainorg_r", "scheme_r", "currency_r", "singlecurcontrol_r", "quota_r", "balancebefore", "balanceafter", "initdate_r", "recaldate_r");
    /**
     * Result entry base data fields, written as ids to the field plus "_id" in buildResultEntry,
     * like the archive entry ones.
     */
    private static final Set<String>      RESULTENTRYBASEDATAFIELDS     = new HashSet<>(Arrays.asList("role0_r", "role1_r", "role2_r", "role3_r", "mainorg_r", "scheme_r", "currency_r"));
    /**
     * Role filter fields on the selection tab; beforeF7Select strips the "_f" suffix to get the
     * matching archive column name.
     */
    private static final List<String> ROLEFILTERFIELDS      = Arrays.asList("role0_f", "role1_f", "role2_f", "role3_f");
    public static final String   RECALTASKID           = "recaltaskid";
    public static final String   SELECTTAB             = "selecttab";
    public static final String   RECALTAB              = "recaltab";
    /**
     * Length in months of each date window that splitDate cuts the recalculation period into.
     */
    public static final int      RANGE                 = 6;
    public static final String   BTNSEARCH             = "btnsearch";
    public static final String   BTNREST               = "btnrest";
    public static final String   BTNPRE                = "btnpre";
    public static final String   BTNRECAL              = "btnrecal";
    public static final String   BTNCONFIRM            = "btnconfirm";
    public static final String   PROGRESSBARAP         = "progressbarap";
    public static final String   PROGRESSPANEL         = "progresspanel";
    public static final String   RESULTPANEL           = "resultpanel";
    /**
     * Permission item key, used together with CCM_CREDIT_RECAL in preOpenForm and in the
     * permitted-org lookup of queryCreditArchive.
     */
    public static final String   PERMISSION_RECAL           = "2PW4Y+SM8SOJ";
    public static final String   CCM_CREDIT_RECAL           = "ccm_credit_recal";

    /**
     * 信控维度id
     */
    public static final String DIMENSIONIDCACHEKEY = "dimensionidcachekey";

    /**
     * 信用重算任务管理器
     */
    private CreditReCalTaskManager            reCalTaskManager = new CreditReCalTaskManager();
    /**
     * 信用重算服务
     */
    private CreditReCalService reCalService     = new CreditReCalService();
    /**
     * 信用重算互斥管理器
     */
    private CreditReCalMutexManager           mutexManager     = new CreditReCalMutexManager();

    /**
     * Id sets looked up for role values in getSchemeFilter, keyed by base entity, role id and
     * field kind; entries are never evicted while this plugin instance lives.
     */
    private Map<String, Set<Long>> baseDataCache = new HashMap<>(16);

    @Override
    public void registerListener(EventObject e) {
        // Registers the listeners for the progress bar, the buttons, the result grid hyperlinks
        // and the four role filter F7s.
        super.registerListener(e);
        ProgressBar progressBar = this.getControl(PROGRESSBARAP);
        progressBar.addProgressListener(this);
        this.addClickListeners(BTNSEARCH,BTNREST,BTNPRE,BTNRECAL,BTNCONFIRM);
        EntryGrid entryGrid = this.getView().getControl(RESULTENTRY);
        // The result grid is looked up through the view and may be absent, so the hyperlink
        // listener is added only when it exists.
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
        // Role filter F7s are role0_f to role3_f; beforeF7Select narrows each one to the values
        // used by archives of the chosen dimension.
        for (int i = 0; i < DIMENSION_COUNT; i++) {
            BasedataEdit roleEdit = this.getControl("role" + i + "_f");
            roleEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // All role fields start hidden; modifyArchiveFieldsByDimension and
        // modifyResultFieldsByDimension show only the ones the chosen dimension uses.
        this.getView().setVisible(false, "role0_f","role1_f","role2_f","role3_f", "role0","role1","role2","role3", "role0_r","role1_r","role2_r","role3_r");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Decides between the selection tab and the progress tab, depending on whether the current
        // user already has a recalculation task.
        this.initForm();
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Three independent checks run in turn: license, permission and the new credit control
        // parameter; any failure cancels opening.
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = e.getFormShowParameter().getAppId();
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        // The license is checked against the app id from the show parameter and the recalculation
        // business object for the current user.
        LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkByAppAndBizObj(appInfo.getId(),
                CCM_CREDIT_RECAL, currUserId);
        if (!licenseCheckResult.getHasLicense()) {
            e.setCancel(true);
            // On a missing license, the form the license service returns is shown instead.
            e.setCancelFormShowParameter(licenseCheckResult.getCancelFormShowParameter());
        }

        boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, appId,
                CCM_CREDIT_RECAL, PERMISSION_RECAL);

        if (!hasPermission) {
            e.setCancelMessage(ResManager.loadKDString("无“信用重算”权限，请联系管理员。",
                    "CCM-W-237382",
                    "scmc-ccm",
                    new Object[0]));
            e.setCancel(true);
        }

        // When both the permission check and this parameter check fail, this later message
        // replaces the permission message.
        if (!CcmAppParamHelper.useNewCreditCtl()) {
            e.setCancelMessage(ResManager.loadKDString(
                    "请KSM提单申请协助，完成信用流水升级到按单据行记录后，才能使用该功能。"
                    , "CCM-W-385826"
                    ,"scmc-ccm"
                    ,new Object[0]
            ));
            e.setCancel(true);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the four role filter fields are narrowed; other base data F7s pass through
        // unchanged.
        if (evt.getProperty() instanceof BasedataProp) {
            BasedataProp property = (BasedataProp) evt.getProperty();
            String name = property.getName();
            if (ROLEFILTERFIELDS.contains(name)) {
                // The dimension id is read without a null check, so this relies on a dimension
                // being set before a role F7 opens.
                DynamicObject dimension = (DynamicObject) this.getModel().getValue(DIMENSION);
                Long dimensionId = dimension.getLong("id");
                String roleName = name.replace("_f", "");
                QFilter filter = new QFilter("dimension", QCP.equals, dimensionId);
                // Collects every role value that archives of this dimension hold in the matching
                // column; the set removes duplicates shared by several archives.
                DynamicObjectCollection archives = QueryServiceHelper.query("ccm_archive", roleName, filter.toArray());
                Set<Long> roleIds = new HashSet<>(16);
                for (DynamicObject archive : archives) {
                    roleIds.add(archive.getLong(roleName));
                }

                String idField = "id";
                // When the role's base data type has a masterid property, filtering uses masterid,
                // and "masterid = id" keeps only master records so each value appears once.
                if (property.getComplexType().getProperties().get("masterid") != null) {
                    idField = "masterid";
                }

                QFilter qFilter = new QFilter(idField, QCP.in, roleIds);
                if ("masterid".equals(idField)) {
                    qFilter.and(QFilter.of("masterid = id"));
                }
                evt.addCustomQFilter(qFilter);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only a dimension change needs handling; it resets the role filters and the archive rows.
        if (DIMENSION.equals(propName)) {
            this.dimensionChange();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            Control source = (Control) evt.getSource();
            String key = source.getKey();
            // Only search, reset and back are handled here; recalculation and confirmation run
            // from afterDoOperation through their operation keys.
            switch (key) {
                //点击查询
                case BTNSEARCH:
                    this.queryCreditArchive();
                    break;
                //点击重置
                case BTNREST:
                    this.resetForm();
                    break;
                //点击返回/取消
                case BTNPRE:
                    this.cancelCreditReCal();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        // Nothing is updated until a task id is in the page cache, which doCreditReCal and
        // initForm set.
        String reCalTaskId = this.getPageCache().get(RECALTASKID);
        //若当前存在准备重算的任务，则需要更新任务状态以及进度信息
        if (StringUtils.isNotBlank(reCalTaskId)) {
            long taskId = Long.parseLong(reCalTaskId);
            QFilter qFilter = new QFilter("id", QCP.equals, taskId);
            // The task row is read again on every tick, so progress reflects the finished subtask
            // count written by the running subtasks.
            DynamicObject reCalTask = QueryServiceHelper.queryOne("ccm_recaltask", "id,subtasktotal,subtaskfinish,status", qFilter.toArray());
            int processRate = this.getProcessRate(reCalTask);
            evt.setProgress(processRate);
            this.setProcessLabelTxt(processRate);
            // Any status other than A means the task has ended; B (success) and C (failure) are
            // handled in changeReCalTabByTask.
            if (!"A".equals(reCalTask.getString("status"))) {
                ProgressBar progressBar = this.getControl(PROGRESSBARAP);
                //重算/初始过程完成，停止进度条监听
                progressBar.stop();
                this.changeReCalTabByTask(reCalTask);
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        //若点击变更后余额
        if ("balanceafter".equals(fieldName)) {
            //弹窗展示重算流水
            this.showReCalJournalPreView(rowIndex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
        // A failed operation leaves the form as it is; recalculation and confirmation run only
        // after success.
        if (!success) {
            return;
        }
        switch (operateKey) {
            //信用重算
            case "creditrecal":
                this.doCreditReCal();
                break;
            //确定结果
            case "confirmresult":
                this.confirmResult();
                break;
            default:
                break;
        }
    }

    private void showReCalJournalPreView(int rowIndex) {
        // The preview gets the task id from the page cache together with the archive and scheme
        // ids of the clicked result row.
        String taskId = this.getPageCache().get(RECALTASKID);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ccm_recaljouralpreview");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Object archiveId = this.getModel().getValue("archiveid_r",rowIndex);
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme_r",rowIndex);
        Map<String,Object> params = new HashMap<>(4);
        //档案id
        params.put("archiveid",archiveId.toString());
        //重算任务id
        params.put("taskid",taskId);
        //信控方案id
        params.put("schemeid",scheme.getPkValue().toString());
        //重算类型
        params.put("recaltype","RECAL");

        // The cached dimension id is passed on to the preview form as a parameter.
        params.put(DIMENSIONIDCACHEKEY,getPageCache().get(DIMENSIONIDCACHEKEY));

        showParameter.setCustomParams(params);
        this.getView().showForm(showParameter);
    }


    /**
     * 执行信用重算
     */
    private void doCreditReCal() {
        EntryGrid entryGrid = this.getControl("archiveentry");
        int[] selectRows = entryGrid.getSelectRows();
        // Each distinct scheme is loaded once and shared by validation and subtask building.
        Map<Long, CreditScheme> schemeMap = this.getCreditSchemeMap(selectRows);
        // Throws before anything is written if no rows are selected or a scheme is unusable.
        this.doReCalCheck(selectRows, schemeMap);
        Set<Long> archiveIds = this.getSelectArchiveIds(selectRows);
        // Archives are re-queried by id, so any deleted since the search shrink the set; for
        // example, 3 selected rows with 1 archive deleted give 2 ids and this error.
        if (archiveIds.size() < selectRows.length) {
            throw new KDBizException(ResManager.loadKDString("信用档案已被删除，请重新筛查档案。",
                    "CCM-W-088165",
                    "scmc-ccm",
                    new Object[0]));
        }
        // One generated id ties together the mutex rows, the log, the task and its subtasks, and
        // the page cache entry that onProgress reads.
        long reCalTaskId = DB.genGlobalLongId();
        Date beginDate;
        Map<Integer, List<ReCalTaskParam>> orderMap;
        //若要重算的档案中存在信用重算任务正在执行，则不能进行重算
        //若可以进行重算，则将档案、重算日志维护到重算互斥表
        try (TXHandle txHandle = TX.required()) {
            try {
                // Registered first inside the transaction, so a clash with another running task
                // stops everything before any log or task row is written.
                this.mutexManager.addMutex(reCalTaskId, archiveIds, "RECAL");
                beginDate = (Date) this.getModel().getValue("begindate");
                //按日期区间将每个档案拆分为多个重算子任务
                orderMap = this.buildSubTaskParamMap(selectRows, reCalTaskId, beginDate, schemeMap);
                this.getPageCache().put(RECALTASKID, reCalTaskId + "");
                DynamicObject dimension = (DynamicObject) this.getModel().getValue(DIMENSION);
                // The log keeps the dimension id, which getReCalDimensionId and buildResultEntry
                // later read back.
                this.reCalService.createReCalLog(reCalTaskId, "RECAL", beginDate, dimension.getLong("id"), archiveIds);
                this.reCalTaskManager.createReCalTask(reCalTaskId, orderMap, beginDate, "RECAL");
                this.reCalTaskManager.createReCalSubTask(orderMap);
            } catch (Exception ex) {
                // Marks the transaction for rollback so the mutex, log, task and subtask rows are
                // discarded together, then rethrows to show the error.
                txHandle.markRollback();
                throw ex;
            }
        }
        // Subtasks run on a pool thread with its own request context, once the task's rows are
        // committed. This method returns without waiting for them.
        this.asyncExecuteReCalTask(reCalTaskId, orderMap, archiveIds, beginDate);
        // Switching to the progress tab starts the progress bar, so onProgress begins polling the
        // new task.
        this.changeCurrentTab(RECALTAB);
    }

    /**
     * 确定结果数据
     */
    private void confirmResult() {
        String taskIdStr = this.getPageCache().get(RECALTASKID);
        // Without a cached task id there is nothing to confirm and the method does nothing.
        if (StringUtils.isNotBlank(taskIdStr)) {
            try (TXHandle txHandle = TX.required()) {
                try {
                    long taskId = Long.parseLong(taskIdStr);
                    //确定重算日志对应的档案数据以及信用流水
                    this.reCalService.confirmArchiveAndJournal(taskId, false);
                    //移除缓存中的任务信息
                    this.reCalTaskManager.removeTaskInfo(taskId);
                    //移除互斥档案信息
                    this.mutexManager.removeMutex(taskId);
                    // The cached task id is removed only after the service calls succeed, so a
                    // failed confirmation keeps it for a retry.
                    this.getPageCache().remove(RECALTASKID);
                } catch (Exception ex) {
                    txHandle.markRollback();
                    throw ex;
                }
            }
        }
    }

    /**
     * 取消信用重算
     */
    private void cancelCreditReCal() {
        try (TXHandle txHandle = TX.required()) {
            try {
                // Cancel also runs when no task is cached; it then only stops the progress bar and
                // returns to the selection tab.
                String taskIdStr = this.getPageCache().get(RECALTASKID);
                if (StringUtils.isNotBlank(taskIdStr)) {
                    long taskId = Long.parseLong(taskIdStr);
                    //若存在重算日志，则删除
                    this.reCalService.removeReCalJournal(taskId);
                    //移除缓存中的任务信息
                    this.reCalTaskManager.removeTaskInfo(taskId);
                    //移除互斥档案信息
                    this.mutexManager.removeMutex(taskId);
                    this.getPageCache().remove(RECALTASKID);
                }
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
        // Reached only when the transaction ends without an exception, so a failed clean-up leaves
        // the progress tab showing.
        ProgressBar progressBar = this.getControl(PROGRESSBARAP);
        //停止进度条监听
        progressBar.stop();
        this.changeCurrentTab(SELECTTAB);
    }

    /**
     * 初始化表单数据
     */
    private void initForm() {
        //若当前用户存在重算任务，则缓存其信控维度id
        Long reCalDimensionId = this.getReCalDimensionId();
        // The dimension id of the user's existing task is put in the page cache, where
        // getEntityType reads it to retype the role fields.
        if (reCalDimensionId != null) {
            this.getPageCache().put(DIMENSIONIDCACHEKEY, String.valueOf(reCalDimensionId));
        }
        //查询当前存在的重算任务
        //若存在任务则停留在重算tab，否则则停留在查询tab
        long currUserId = RequestContext.get().getCurrUserId();
        // Looks for a recalculation task created by the current user; queryOne yields a single row
        // even if several match.
        QFilter qFilter = new QFilter("creator", QCP.equals, currUserId).and("tasktype", QCP.equals, "RECAL");
        DynamicObject reCalTask = QueryServiceHelper.queryOne("ccm_recaltask", "id,subtasktotal,subtaskfinish,status", qFilter.toArray());
        if (reCalTask == null) {
            this.changeCurrentTab(SELECTTAB);
        } else {
            // Restoring the task id lets onProgress resume tracking a task started in an earlier
            // session.
            this.getPageCache().put(RECALTASKID, reCalTask.getString("id"));
            this.changeCurrentTab(RECALTAB);
        }
    }

    /**
     * 切换当前展示的tab
     * @param tabName
     */
    private void changeCurrentTab(String tabName) {
        Tab tab = this.getControl("tabap");
        tab.activeTab(tabName);
        // The selection tab shows only the recalculate button; back and confirm stay hidden.
        if (SELECTTAB.equals(tabName)) {
            this.getView().setVisible(false, BTNPRE, BTNCONFIRM);
            this.getView().setVisible(true, BTNRECAL);
        } else {
            // The progress tab shows the progress panel and hides the result panel until the task
            // succeeds.
            this.getView().setVisible(true, BTNPRE, BTNCONFIRM, PROGRESSPANEL);
            this.getView().setVisible(false, BTNRECAL, RESULTPANEL);
            ProgressBar progressBar = this.getControl(PROGRESSBARAP);
            //切换tab时，若为进度tab，则需要启动进度条监听
            progressBar.start();
            //切换进度条颜色
            HashMap<String, Object> fieldMap = new HashMap<>(1);
            String themeColor = "themeColor";
            // Resets the bar color to the theme color, since updateViewWhenFail may have painted
            // it red for an earlier task.
            fieldMap.put("fc", themeColor);
            this.getView().updateControlMetadata(PROGRESSBARAP, fieldMap);
            //更新进度条时间和文本
            progressBar.setPercent(0);
            this.setProcessLabelTxt(0);
            // Back and confirm stay disabled while the task runs; updateViewWhenSuccess enables
            // both, and updateViewWhenFail enables back only.
            this.getView().setEnable(false, BTNPRE, BTNCONFIRM);
        }
    }

    /**
     * 重算中tab切换，需要根据当前重算任务状态，以及查询重算日志（错误信息）展示
     *
     * @param reCalTask
     */
    private void changeReCalTabByTask(DynamicObject reCalTask) {
        if (reCalTask != null) {
            String status = reCalTask.getString("status");
            long reCalTaskId = reCalTask.getLong("id");
            // Statuses other than B and C leave the view unchanged.
            switch (status) {
                //成功
                case "B":
                    this.updateViewWhenSuccess(reCalTaskId);
                    break;
                //失败
                case "C":
                    this.updateViewWhenFail(reCalTaskId);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 当任务执行成功时，更新页面状态，展示结果
     *
     * @param reCalTaskId
     */
    private void updateViewWhenSuccess(long reCalTaskId) {
        // Swaps the progress panel for the result panel and fills the result entry from the task's
        // log.
        this.getView().setVisible(false, PROGRESSPANEL);
        this.getView().setVisible(true, RESULTPANEL);
        this.getView().setEnable(true, BTNPRE, BTNCONFIRM);
        this.buildResultEntry(reCalTaskId);
    }

    /**
     * 当任务执行失败时，更新页面状态，展示进度条并展示错误信息
     *
     * @param reCalTaskId
     */
    private void updateViewWhenFail(long reCalTaskId) {
        QFilter filter = new QFilter("taskid", QCP.equals, reCalTaskId);
        // The error message comes from the log row of this task.
        DynamicObject reCalLog = QueryServiceHelper.queryOne("ccm_recallog", "errormsg", filter.toArray());
        String errorMsg = reCalLog.getString("errormsg");
        Label label = this.getControl("progresstxt");
        String formatMsg = String.format(ResManager.loadKDString(
                "信用重算/初始化失败，请根据提示处理后再操作。（失败原因：%1$s）"
                , "CCM-W-331154"
                , "scmc-ccm"
                , new Object[0]), errorMsg);
        // The error text replaces the percentage text in the progress label.
        label.setText(formatMsg);
        this.getView().setVisible(true, PROGRESSPANEL);
        this.getView().setVisible(false, RESULTPANEL);
        // Only back is enabled, so a failed task can be cancelled but not confirmed.
        this.getView().setEnable(true, BTNPRE);
        //切换进度条颜色
        HashMap<String, Object> fieldMap = new HashMap<>(1);
        String red = "rgba(255,0,0,0.7)";
        fieldMap.put("fc", red);
        this.getView().updateControlMetadata(PROGRESSBARAP, fieldMap);
    }

    /**
     * 构建信用重算结果分录数据
     * @param reCalTaskId
     */
    private void buildResultEntry(long reCalTaskId) {
        QFilter filter = new QFilter("taskid", QCP.equals, reCalTaskId);
        // The selector reads the log's entry rows, so each archive in the log yields one result
        // row.
        DynamicObjectCollection reCalArchives = QueryServiceHelper.query("ccm_recallog", this.getReCalLogSelector(), filter.toArray());
        DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection(RESULTENTRY);
        // Old rows are cleared first, so a log with no rows leaves an empty result entry.
        entries.clear();
        if (reCalArchives != null && !reCalArchives.isEmpty()) {
            // The dimension is a log header field; the first row's value is cached because every
            // row comes from the same log.
            long dimensionId = reCalArchives.get(0).getLong("dimension");
            this.getPageCache().put(DIMENSIONIDCACHEKEY, String.valueOf(dimensionId));

            // Shows and captions only the role columns the dimension uses.
            modifyResultFieldsByDimension(dimensionId);

            for (int i = 0; i < reCalArchives.size(); i++) {
                DynamicObject entry = entries.addNew();
                for (String field : RESULTENTRYFIELDS) {
                    if (RESULTENTRYBASEDATAFIELDS.contains(field)) {
                        // Base data values are ids, so they go to the "_id" field and loadRefence
                        // fills in the objects afterwards.
                        entry.set(field + "_id", reCalArchives.get(i).get(field));
                    } else {
                        entry.set(field, reCalArchives.get(i).get(field));
                    }
                }
            }

            // Loads the referenced base data objects for all new rows at once so the grid can show
            // them.
            BusinessDataServiceHelper.loadRefence(entries.toArray(), getModel().getDataEntityType().getAllEntities().get(RESULTENTRY));
        }
        this.getView().updateView(RESULTENTRY);
    }

    /**
     * 根据进度更新页面文本信息
     *
     * @param processRate
     */
    private void setProcessLabelTxt(int processRate) {
        // The percentage is passed as a format argument to the localized label text.
        Label label = this.getControl("progresstxt");
        label.setText(ResManager.loadKDString(
                "处理进度：{0}％。"
                , "CCM-W-325000"
                , "scmc-ccm"
                , new Object[]{processRate}));
    }

    /**
     * 获取信用重算实时进度
     *
     * @param reCalTask
     * @return
     */
    private int getProcessRate(DynamicObject reCalTask) {
        //子任务全部完成时进度为90%，任务成功后进度置为100%
        int subTaskFinish = reCalTask.getInt("subtaskfinish");
        int subTaskTotal = reCalTask.getInt("subtasktotal");
        // Integer division scales finished subtasks to at most 90; for example, 3 of 8 finished
        // gives 270 / 8 = 33.
        int processRate = subTaskFinish * 90 / subTaskTotal;
        // Only a successful task reaches 100, so the bar stays at 90 or below while the final log
        // update runs.
        if ("B".equals(reCalTask.getString("status"))) {
            processRate = 100;
        }
        return processRate;
    }

    /**
     * 根据信控维度变更，清空已选的维度角色值，清空档案信息
     */
    private void dimensionChange() {
        DynamicObject dimension = (DynamicObject) this.getModel().getValue(DIMENSION);
        if (dimension == null) {
            // With no dimension the cache entry is blanked, so getEntityType falls back to the
            // original entity type.
            this.getPageCache().put(DIMENSIONIDCACHEKEY, null);
        } else {
            this.getPageCache().put(DIMENSIONIDCACHEKEY, dimension.getString("id"));
        }
        // Role values chosen for the old dimension may be of other base data types, so all four
        // filters are cleared.
        for (int i = 0; i < DIMENSION_COUNT; i++) {
            this.getModel().setValue("role" + i + "_f", null);
        }
        // Archive rows from the previous search no longer match the dimension and are removed.
        this.getModel().deleteEntryData(ARCHIVEENTRY);
        //根据信控维度，修改档案相关字段的显示名称
        modifyArchiveFieldsByDimension(dimension);
    }

    /**
     * 根据信用维度，动态修改界面显示
     *
     * @param dimension
     */
    private void modifyArchiveFieldsByDimension(DynamicObject dimension) {
        //先将所有角色相关字段隐藏
        this.getView().setVisible(false,"role0_f","role1_f","role2_f","role3_f", "role0","role1","role2","role3");
        if (dimension == null) {
            return;
        }
        // The mapper lists the role keys this dimension uses and their display names; both the
        // filter field and the archive column take that caption.
        DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        List<String> roleFieldKeys = mapper.getRoleFieldKeys();
        for (String roleFieldKey : roleFieldKeys) {
            LocaleString roleName = mapper.getRoleDisplayName(roleFieldKey);
            BasedataEdit roleEdit = getView().getControl(roleFieldKey + "_f");
            roleEdit.setCaption(roleName);
            BasedataEdit roleColumn = getView().getControl(roleFieldKey);
            roleColumn.setCaption(roleName);
            this.getView().setVisible(true, roleFieldKey + "_f", roleFieldKey);
        }
    }

    // 实体属性的重新设置(业务数据模型修改)
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType originalEntityType = e.getOriginalEntityType();
        // Without a cached dimension id the original entity type is kept.
        String dimensionIdStr = this.getPageCache().get(DIMENSIONIDCACHEKEY);
        if (StringUtils.isBlank(dimensionIdStr)) {
            return;
        }
        MainEntityType newEntityType = null;
        try {
            // The entity type is cloned so the retyping applies only to this form instance's
            // model.
            newEntityType = (MainEntityType) originalEntityType.clone();
        } catch (CloneNotSupportedException cloneEx) {
            throw new RuntimeException(cloneEx);
        }

        DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(Long.valueOf(dimensionIdStr));
        List<String> roleFieldKeys = mapper.getRoleFieldKeys();
        // For each role of the dimension, the filter field, the archive column and the result
        // column are pointed at the role's base data entity.
        for (String roleFieldKey : roleFieldKeys) {
            String baseDataKey = mapper.getFieldBaseDataKey(roleFieldKey);

            BasedataProp prop = (BasedataProp) newEntityType.getProperty(roleFieldKey + "_f");
            prop.setBaseEntityId(baseDataKey);
            // The base entity id and the complex type are set together so the property loads and
            // shows records of the new base data type.
            DynamicObjectType baseDataType = EntityMetadataCache.getDataEntityType(baseDataKey);
            prop.setComplexType(baseDataType);

            EntryProp entryProp = (EntryProp) newEntityType.getProperty(ARCHIVEENTRY);
            BasedataProp roleProp = (BasedataProp) entryProp.getDynamicCollectionItemPropertyType().getProperty(roleFieldKey);
            roleProp.setBaseEntityId(baseDataKey);
            roleProp.setComplexType(baseDataType);

            EntryProp resultEntryProp = (EntryProp) newEntityType.getProperty(RESULTENTRY);
            String resultRoleFieldKey = roleFieldKey + "_r";
            BasedataProp resultRoleProp = (BasedataProp) resultEntryProp.getDynamicCollectionItemPropertyType().getProperty(resultRoleFieldKey);
            // The result column is retyped only when it exists in the result entry.
            if (resultRoleProp != null) {
                resultRoleProp.setBaseEntityId(baseDataKey);
                resultRoleProp.setComplexType(baseDataType);
            }
        }
        e.setNewEntityType(newEntityType);
    }

    /**
     * 根据信控维度动态修改结果分录实体
     * @param dimensionId
     */
    private void modifyResultFieldsByDimension(long dimensionId) {
        //先将所有角色相关字段隐藏
        getView().setVisible(false,"role0_r","role1_r","role2_r","role3_r");
        DimensionEntryFieldMapper dimensionEntryFieldMapper = new DimensionEntryFieldMapper(Long.valueOf(dimensionId));
        List<String> roleFieldKeys = dimensionEntryFieldMapper.getRoleFieldKeys();
        for (String roleFieldKey : roleFieldKeys) {
            LocaleString roleName = dimensionEntryFieldMapper.getRoleDisplayName(roleFieldKey);
            BasedataEdit roleColumn_r = getView().getControl(roleFieldKey + "_r");
            roleColumn_r.setCaption(roleName);
            this.getView().setVisible(true, roleFieldKey + "_r");
        }
    }

    /**
     * 根据选中的档案及信控方案id，获取信控方案实体列表
     *
     * @param selectRows
     * @return
     */
    private Map<Long, CreditScheme> getCreditSchemeMap(int[] selectRows) {
        Map<Long, CreditScheme> schemeMap = new HashMap<>(16);
        // No selection gives an empty map; doReCalCheck then reports that no archive was chosen.
        if (selectRows == null || selectRows.length == 0) {
            return schemeMap;
        }
        // The service is created with a null argument and used for every scheme lookup in this
        // call.
        ICreditSchemeService schemeService = CreditServiceFactory.doCreateEffectiveCreditScheme(null);
        for (Integer rowIndex : selectRows) {
            Long schemeId = ((DynamicObject) this.getModel().getValue("scheme", rowIndex.intValue())).getLong("id");
            // computeIfAbsent loads each scheme id once; for example, 5 rows over 2 schemes give 2
            // loads.
            schemeMap.computeIfAbsent(schemeId, k -> schemeService.getCreditSchemeById(k));
        }
        return schemeMap;
    }

    /**
     * 重算前校验：是否已选择档案，信控方案是否已审核且启用，额度型方案的单据策略是否维护重算条件、是否重复、是否维护日期字段
     *
     * @param selectRows
     * @param schemeMap
     */
    private void doReCalCheck(int[] selectRows, Map<Long, CreditScheme> schemeMap) {
        if (selectRows == null || selectRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString(
                    "请先选择要重算的档案，再重算。"
                    , "CCM-W-134543"
                    , "scmc-ccm"
                    , new Object[0]));
        }
        // Counts the selected schemes that are enabled and in status C.
        QFilter schemeFilter = new QFilter("id", QCP.in, schemeMap.keySet())
                .and("enable", QCP.equals, "1")
                .and("status", QCP.equals, "C");
        DynamicObjectCollection schemeCols = QueryServiceHelper.query("ccm_scheme", "id", schemeFilter.toArray());
        // Fewer matches than distinct schemes means at least one is not audited or is disabled;
        // for example, 3 schemes with 2 matches raise this error.
        if (schemeCols.size() < schemeMap.size()) {
            throw new KDBizException(ResManager.loadKDString(
                    "所选数据中包含非审核或禁用状态信控方案的信用档案，请重新选择。"
                    , "CCM-W-628078"
                    , "scmc-ccm"
                    , new Object[0]));
        }
        for (CreditScheme creditScheme : schemeMap.values()) {
            String quotaType = creditScheme.getQuotaType().getQuotaType();
            //若为信用额度型
            if ("amount".equals(quotaType)) {
                //则需要对每个档案对应的信控方案进行校验
                Set<String> billStrategySet = new HashSet<>(16);
                List<BillStrategy> billStrategies = creditScheme.getBillStrategies();
                for (BillStrategy billStrategy : billStrategies) {
                    QFilter reCalCondition = billStrategy.getReCalCondition();
                    // Every strategy needs a recalculation condition, because
                    // getReCalTaskParamsByStrategy adds it to every non-closing subtask filter.
                    if (reCalCondition == null) {
                        throw new KDBizException(ResManager.loadKDString(
                                "重算的信控方案中，存在未维护信用重算条件的单据策略，请修改单据策略后再使用。"
                                , "CCM-W-817480"
                                , "scmc-ccm"
                                , new Object[0]));
                    }
                    String entityKey = billStrategy.getEntityKey();
                    // Two strategies on the same bill entity in one scheme are rejected; the set
                    // is reset for each scheme, so the same entity in different schemes is
                    // allowed.
                    boolean isAdd = billStrategySet.add(entityKey);
                    if (!isAdd) {
                        throw new KDBizException(ResManager.loadKDString(
                                "重算的信控方案存在多个信用控制形式为“检查信用额度”的单据策略，请修改后再使用。"
                                , "CCM-W-514626"
                                , "scmc-ccm"
                                , new Object[0]));
                    }
                    Field billDateField = billStrategy.getConfig().getBillDateField();
                    // The bill date field must have a reference key, because buildDateFilters
                    // filters each window on that field.
                    if (billDateField == null
                            || StringUtils.isBlank(billDateField.getReferenceKey())) {
                        throw new KDBizException(ResManager.loadKDString(
                                "请到“信用控制管理>单据注册”应用维护需要重算单据的日期字段。"
                                , "MSBD-W-882255"
                                , "scmc-ccm"
                                , new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * 构建子任务参数map，按执行顺序分组
     * 先是各单据策略的重算子任务，之后是重算结案子任务和余额调整重算子任务
     * 重算和重算结案子任务均按日期区间拆分
     *
     * @param selectRows
     * @param reCalTaskId
     * @param beginDate
     * @param schemeMap
     * @return
     */
    private Map<Integer, List<ReCalTaskParam>> buildSubTaskParamMap(int[] selectRows, long reCalTaskId, Date beginDate, Map<Long, CreditScheme> schemeMap) {

        // For each archive, strategy k's date-window subtasks go to order k, and all closing
        // subtasks plus one balance-adjustment subtask go to the order after the last strategy.
        // For example, 2 strategies, 3 windows and one close condition give order 0 with 3, order
        // 1 with 3, and order 2 with 3 + 1 = 4.
        Map<Integer, List<ReCalTaskParam>> orderMap = new HashMap<>(16);
        //将重算、重算结案日期根据不同的时间段进行拆分
        List<Date> dates = this.splitDate(beginDate, CreditReCalculateFormPlugin.RANGE);
        for (Integer rowIndex : selectRows) {
            Long schemeId = ((DynamicObject) this.getModel().getValue("scheme", rowIndex.intValue())).getLong("id");
            CreditScheme creditScheme = schemeMap.get(schemeId);
            //构造需要重算的信用重算子任务参数
            int order = 0;
            List<BillStrategy> billStrategies = creditScheme.getBillStrategies();
            //rule:重算子任务
            for (BillStrategy billStrategy : billStrategies) {
                List<ReCalTaskParam> reCalTaskParams = this.getReCalTaskParamsByStrategy(reCalTaskId, dates,
                        rowIndex, creditScheme, billStrategy, false);
                orderMap.computeIfAbsent(order, k -> new ArrayList<>(16)).addAll(reCalTaskParams);
                // Each strategy gets its own order, so strategies run one after another.
                order++;
            }
            //构造需要重算结案的信用重算子任务参数
            //rule:重算结案子任务
            for (BillStrategy billStrategy : billStrategies) {
                QFilter reCalCloseCondition = billStrategy.getReCalCloseCondition();
                if (reCalCloseCondition == null) {
                    // Strategies without a closing condition add no closing subtasks.
                    continue;
                }
                List<ReCalTaskParam> reCalTaskParams = this.getReCalTaskParamsByStrategy(reCalTaskId, dates,
                        rowIndex, creditScheme, billStrategy, true);
                // No increment here, so all closing subtasks of an archive share one order.
                orderMap.computeIfAbsent(order, k -> new ArrayList<>(16)).addAll(reCalTaskParams);
            }
            //这里需要加入余额调整单重算任务
            //rule:余额调整重算子任务
            ReCalTaskParam adjustSubTaskParam = buildCreditAdjustSubTaskParam(reCalTaskId, creditScheme, rowIndex);
            // The balance-adjustment subtask joins the closing group and is not split by date
            // windows.
            orderMap.computeIfAbsent(order, k -> new ArrayList<>(16)).add(adjustSubTaskParam);
        }
        return orderMap;
    }

    /**
     * 余额调整重算子任务
     * @param reCalTaskId
     * @param creditScheme
     * @param rowIndex
     * @return
     */
    private ReCalTaskParam buildCreditAdjustSubTaskParam(long reCalTaskId, CreditScheme creditScheme, Integer rowIndex) {
        Date beginDate = (Date) this.getModel().getValue("begindate");
        Long archiveId = (Long)this.getModel().getValue("archiveid",rowIndex.intValue());
        List<QFilter> qFilters = new ArrayList<>(16);
        //rule:调整日期大于等于重算开始日期
        qFilters.add(new QFilter("adjustdate", QCP.large_equals, DateUtil.getStartOfDay(beginDate)));
        qFilters.add(new QFilter("entry.archiveid",QCP.equals,archiveId));
        qFilters.add(new QFilter("scheme",QCP.equals,Long.valueOf(creditScheme.getId())));
        qFilters.add(new QFilter("billstatus",QCP.equals,"C"));
        return this.reCalTaskManager.buildReCalSubTaskParam(creditScheme.getId(), reCalTaskId, qFilters, "ccm_balanceadjustment", archiveId, false, beginDate, false);
    }

    /**
     * 根据单据策略获取重算任务参数集合
     *
     * @param reCalTaskId
     * @param dates
     * @param rowIndex
     * @param creditScheme
     * @param billStrategy
     * @param isClose
     * @return
     */
    private List<ReCalTaskParam> getReCalTaskParamsByStrategy(long reCalTaskId, List<Date> dates, Integer rowIndex, CreditScheme creditScheme, BillStrategy billStrategy, boolean isClose) {
        // Archive id and begin date come from the selected row and the form header for this call.
        Long archiveId = (Long) this.getModel().getValue("archiveid", rowIndex.intValue());
        Date beginDate = (Date) this.getModel().getValue("begindate");
        String entityKey = billStrategy.getEntityKey();
        EntityConfig config = billStrategy.getConfig();
        // One filter per date window, so one subtask parameter per window.
        List<QFilter> dateFilters = this.buildDateFilters(dates, config);
        // Role and org filters are built once and copied into each window's filter list.
        List<QFilter> schemeFilters = this.getSchemeFilter(creditScheme, config, rowIndex);
        //信用重算筛选条件
        QFilter reCalCondition = billStrategy.getReCalCondition();
        //信用重算结案筛选条件
        QFilter reCalCloseCondition = billStrategy.getReCalCloseCondition();
        List<ReCalTaskParam> reCalTaskParams = new ArrayList<>(16);
        for (QFilter dateFilter : dateFilters) {
            List<QFilter> reCalFilters = new ArrayList<>(16);
            reCalFilters.addAll(schemeFilters);
            reCalFilters.add(dateFilter);
            // The closing flag chooses between the closing condition and the recalculation
            // condition, and it is passed on to the subtask parameter.
            if (isClose) {
                reCalFilters.add(reCalCloseCondition);
            } else {
                reCalFilters.add(reCalCondition);
            }
            ReCalTaskParam reCalTaskParam = this.reCalTaskManager.buildReCalSubTaskParam(creditScheme.getId(), reCalTaskId, reCalFilters, entityKey,archiveId,isClose, beginDate,false);
            reCalTaskParams.add(reCalTaskParam);
        }
        return reCalTaskParams;
    }

    /**
     * 构造日期过滤条件
     *
     * @param dates
     * @param config
     * @return
     */
    private List<QFilter> buildDateFilters(List<Date> dates, EntityConfig config) {
        // Windows use the bill-date element's reference key on the bill entity.
        String dateFieldKey = config.getField(CreditElement.ELEMENT_BILLDATE).getReferenceKey();
        List<QFilter> dateFilters = new ArrayList<>(16);
        for (int i = 0; i < dates.size(); i++) {
            Date startDate = dates.get(i);
            Date endDate = null;
            // Each start runs to the next start with the end excluded, and the last window is
            // open-ended; for example, dates d0, d1, d2 give [d0, d1), [d1, d2) and on or after
            // d2.
            if (i != dates.size() - 1) {
                endDate = dates.get(i + 1);
            }
            QFilter dateFilter = new QFilter(dateFieldKey, QCP.large_equals, startDate);
            if (endDate != null) {
                dateFilter = dateFilter.and(dateFieldKey, QCP.less_than, endDate);
            }
            dateFilters.add(dateFilter);
        }
        return dateFilters;
    }

    /**
     * 获取选中且仍存在的信用档案id
     *
     * @param selectRows
     * @return
     */
    private Set<Long> getSelectArchiveIds(int[] selectRows) {
        // Row ids are collected into a set, then replaced by the ids still found in the archive
        // table.
        Set<Long> archiveIds = new HashSet<>(16);
        for (int selectRow : selectRows) {
            Long archiveId = (Long) this.getModel().getValue("archiveid", selectRow);
            archiveIds.add(archiveId);
        }
        //根据档案id，查询档案，校验信用档案是否有被删除的情况
        QFilter filter = new QFilter("id", QCP.in, archiveIds);
        DynamicObjectCollection archiveCol = QueryServiceHelper.query("ccm_archive", "id", filter.toArray());
        archiveIds = new HashSet<>(16);
        if (archiveCol != null && !archiveCol.isEmpty()) {
            for (DynamicObject archive : archiveCol) {
                archiveIds.add(archive.getLong("id"));
            }
        }
        return archiveIds;
    }

    /**
     * 异步执行信用重算任务
     * 主任务执行流程：按子任务优先级进行遍历，同优先级内的子任务并行执行
     * 对于同优先级的子任务，将子任务全部分发执行，并在该线程中轮询等待这批子任务执行完成
     *
     * @param reCalTaskId
     * @param orderMap
     * @param archiveIds
     * @param beginDate
     */
    private void asyncExecuteReCalTask(long reCalTaskId, Map<Integer, List<ReCalTaskParam>> orderMap, Set<Long> archiveIds, Date beginDate) {
        SCMCThread defaultThreadPool = SCMCThread.getDefault();
        // The pool thread runs with a request context created for thread pools, since the plugin's
        // own context is tied to the request.
        RequestContext rc = RequestContextCreator.createForThreadPool();
        Runnable runnable = new RequestContextRunnable(() -> {
            try {
                // Order keys from buildSubTaskParamMap run from 0 without gaps, so stepping by
                // index visits every group in order.
                for (int i = 0; i < orderMap.size(); i++) {
                    List<ReCalTaskParam> reCalTaskParams = orderMap.get(i);
                    if (reCalTaskParams != null && !reCalTaskParams.isEmpty()) {
                        // The running count is set to the batch size before dispatch, so the wait
                        // cannot see zero before the subtasks start.
                        this.reCalTaskManager.initTaskRunningCount(reCalTaskId, i, reCalTaskParams.size());
                        for (ReCalTaskParam reCalTaskParam : reCalTaskParams) {
                            // Each subtask of the batch is dispatched, then the thread waits for
                            // all of them before moving to the next order.
                            this.reCalTaskManager.dispatchSubTask(reCalTaskParam);
                        }
                        //这里要自旋等待当前批次的子任务执行完成
                        this.waitForBatchSubTaskFinish(reCalTaskId, i);
                        //若当前任务遇到异常，则立即结束后续任务
                        if (!this.reCalTaskManager.isTaskRunning(reCalTaskId)) {
                            break;
                        }
                    }
                }
                // After the loop, the log is updated for the archives from the begin date and the
                // task is marked B, which onProgress shows as success.
                this.reCalService.updateReCalLog(reCalTaskId, archiveIds, beginDate,false);
                this.reCalTaskManager.updateTaskStatus(reCalTaskId, "B");
            } catch (Exception ex) {
                // Any exception marks the task C, so onProgress shows the failure from the log,
                // then rethrows.
                this.reCalTaskManager.updateTaskStatus(reCalTaskId, "C");
                throw ex;
            }
        }, rc);
        defaultThreadPool.execute(runnable);
    }


    /**
     * 等待一批次的子任务执行完成
     *
     * @param reCalTaskId
     * @param order
     */
    private void waitForBatchSubTaskFinish(long reCalTaskId, int order) {
        //判断当前批次的子任务是否都执行完成，通过判断当前子任务数是否降为0，降为0则表示子任务已执行完成
        while (this.reCalTaskManager.getSubTaskRunningCount(reCalTaskId, order) > 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
        // The counter for this order is cleared once the batch is done.
        this.reCalTaskManager.clearSubTaskRunningCount(reCalTaskId, order);
    }


    /**
     * 根据开始时间以及range，将开始时间到当前时间的这段时间按range个月进行拆分，主要为了防止单个查询处理数据量过大
     *
     * @param beginDate
     * @param range
     * @return
     */
    private List<Date> splitDate(Date beginDate, int range) {
        // Returns window start points from the begin date up to today; for example, a begin date
        // 14 months back gives begin, begin plus 6 months and begin plus 12 months.
        List<Date> splitDateList = new ArrayList<>(16);
        // Only the first point is moved to the start of the day; later points keep the begin
        // date's time of day.
        splitDateList.add(DateUtil.getStartOfDay(beginDate));
        Calendar calendar = Calendar.getInstance();
        Date endDate = DateUtil.getStartOfDay(new Date());
        // A begin date on or after today's start yields only the first point, which
        // buildDateFilters turns into one open-ended window.
        while (beginDate.before(endDate)) {
            calendar.setTime(beginDate);
            calendar.add(Calendar.MONTH, range);
            beginDate = calendar.getTime();
            //只加入早于当前日期的区间起点
            if (beginDate.before(endDate)) {
                splitDateList.add(beginDate);
            }
        }
        return splitDateList;
    }

    /**
     * 根据信控方案组织以及信控方案，信控维度角色值，构造单据通用的过滤条件
     *
     * @param creditScheme
     * @param config
     * @param rowIndex
     * @return
     */
    private List<QFilter> getSchemeFilter(CreditScheme creditScheme, EntityConfig config, int rowIndex) {
        List<QFilter> qFilters = new ArrayList<>(16);
        //如果重算的信控方案为非全局
        String orgScope = creditScheme.getOrgscope();
        // Non-global schemes limit bills to the scheme's org scopes through the bill's org field;
        // global schemes add no org filter.
        if (!"GLOBAL".equals(orgScope)) {
            Field orgField = config.getOrgField();
            String orgKey = orgField.getReferenceKey();
            qFilters.add(new QFilter(orgKey, QCP.in, creditScheme.getOrgScopes()));
        }
        List<Role> roles = creditScheme.getDimension().getRoles();
        // Role i of the dimension is matched to column "role" + i of the selected archive row.
        for (int i = 0; i < roles.size(); i++) {
            DynamicObject roleValueObj = (DynamicObject) this.getModel().getValue("role" + i, rowIndex);
            Role role = roles.get(i);
            String baseDataEntity = role.getBasedataEntityKey();
            CreditElement element = role.getElement();
            //获取角色对应的字段
            Field field = config.getField(element);
            // Whether the bill field is base data decides between master-id filters and
            // primary-key filters below.
            DynamicProperty property = MetadataUtils.getProperty(config.getEntityKey(), field.getKey());
            boolean isBaseDataProp = property instanceof BasedataProp;
            String fieldKey = field.getReferenceKey();
            Long roleId = roleValueObj.getLong("id");
            // The key joins the base entity, the role id and whether the bill field is base data
            // (master ids) or not (primary keys). Entries stay for the life of this plugin
            // instance and are reused across the selected rows.
            String cacheKey = baseDataEntity + "_" + roleId + "_" + isBaseDataProp;
            //如果是信客识别码
            if ("CUSUNICODE".equals(element.getNumber())) {
                //从缓存中拿客户
                Set<Long> customerIds = this.baseDataCache.get(cacheKey);
                //若客户缓存为空则进行查询
                if (customerIds == null) {
                    //根据角色值查询信客识别码单据，获得其中包含的客户
                    QFilter idFilter = new QFilter("id", QCP.equals, roleId);
                    // The role value is a ccm_cusunicode record; its entry rows give the
                    // customers' master ids.
                    DynamicObjectCollection customers = QueryServiceHelper.query("ccm_cusunicode", "entry.e_customer.masterid", idFilter.toArray());
                    customerIds = customers.stream().map(p -> p.getLong("entry.e_customer.masterid")).collect(Collectors.toSet());
                    //若单据字段不是基础资料，则按masterid查询出对应的全部客户id
                    if (!isBaseDataProp) {
                        // A bill field that is not base data holds primary keys, so the master ids
                        // are expanded to every bd_customer primary key sharing them.
                        QFilter filter = new QFilter("masterid", QCP.in, customerIds);
                        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("bd_customer", filter.toArray(), "", -1);
                        customerIds = primaryKeys.stream().map(p -> Long.parseLong(p.toString())).collect(Collectors.toSet());
                    }
                    this.baseDataCache.put(cacheKey, customerIds);
                }
                //如果重算单据实体字段为基础资料，则按masterid过滤客户
                if (isBaseDataProp) {
                    // A base data bill field is filtered through its masterid, so every version of
                    // the customer matches.
                    qFilters.add(new QFilter(fieldKey + ".masterid", QCP.in, customerIds));
                } else {
                    qFilters.add(new QFilter(fieldKey, QCP.in, customerIds));
                }
            } else {
                //若为基础资料属性
                if (isBaseDataProp) {
                    // For other roles on a base data bill field, a single master id match is
                    // enough.
                    qFilters.add(new QFilter(fieldKey + ".masterid", QCP.equals, roleId));
                }
                //若不为基础资料属性(文本属性，则需要从缓存中获取或从基础资料中获取若干行数据)
                else {
                    Set<Long> baseIds = this.baseDataCache.get(cacheKey);
                    //若基础资料缓存为空则进行查询
                    if (baseIds == null) {
                        //找到角色对应的基础资料
                        QFilter filter = new QFilter("masterid", QCP.equals, roleId);
                        // For a non-base-data field, every primary key of the role's base entity
                        // with this master id is collected and matched with IN.
                        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(baseDataEntity, filter.toArray(), "", -1);
                        baseIds = primaryKeys.stream().map(p -> Long.parseLong(p.toString())).collect(Collectors.toSet());
                        this.baseDataCache.put(cacheKey, baseIds);
                    }
                    qFilters.add(new QFilter(fieldKey, QCP.in, baseIds));
                }
            }
        }
        return qFilters;
    }

    /**
     * 重置表单
     */
    private void resetForm() {
        // Only the dimension and the begin date are cleared.
        this.getModel().setValue(DIMENSION, null);
        this.getModel().setValue("begindate", null);
    }

    /**
     * 通过信控维度，信用组织以及角色所在的字段查询信用档案
     */
    private void queryCreditArchive() {
        //通过信控维度以及信用组织确定需要查询的档案范围
        DynamicObject dimension = (DynamicObject) this.getModel().getValue(DIMENSION);

        //只查询当天有效的档案
        Date startOfDay = DateUtil.getStartOfDay(new Date());
        Date endOfDay = DateUtil.getEndOfDay(new Date());
        new QFilter("begindate", QCP.less_equals, endOfDay).and("enddate", QCP.large_equals, startOfDay);
        // Only normal archives of the amount quota type whose validity covers some part of today
        // are listed.
        QFilter filter = new QFilter("dimension", QCP.equals, dimension.getPkValue())
                .and("archivetype", QCP.equals, "normal")
                .and("quotatype", QCP.equals, "amount")
                .and("begindate", QCP.less_equals, endOfDay)
                .and("enddate", QCP.large_equals, startOfDay);
        //构造信控角色查询条件
        for (int i = 0; i < CreditReCalculateFormPlugin.DIMENSION_COUNT; i++) {
            DynamicObject roleValue = (DynamicObject) this.getModel().getValue("role" + i + "_f");
            if (roleValue != null) {
                // Archive role columns hold master ids, so the chosen role value's masterid is
                // compared.
                filter = filter.and("role" + i, QCP.equals, roleValue.getLong("masterid"));
            }
        }
        //构造信控方案查询条件：有权限的组织需为方案的业务组织或主业务组织
        HasPermOrgResult hasPermOrgResult = PermissionHelper.getAllPermOrgs(CreditReCalculateFormPlugin.CCM_CREDIT_RECAL, CreditReCalculateFormPlugin.PERMISSION_RECAL);
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
        if (!hasAllOrgPerm && CollectionUtils.isEmpty(hasPermOrgs)) {
            // The always-false condition makes the query return no rows when the user has no
            // permitted org.
            filter.and(QFilter.of("1 != 1"));
        } else {
            QFilter schemeFilter = new QFilter("status", QCP.equals, "C")
                    .and("enable", QCP.equals, "1");
            if (!hasAllOrgPerm) {
                // A scheme counts when a permitted org is in its org entry or is its main org.
                QFilter orgFilter = new QFilter("orgentry.org", QCP.in, hasPermOrgs).or("mainorg", QCP.in, hasPermOrgs);
                schemeFilter = schemeFilter.and(orgFilter);
            }
            List<Object> schemeIds = QueryServiceHelper.queryPrimaryKeys("ccm_scheme", schemeFilter.toArray(), "", -1);
            if (!CollectionUtils.isEmpty(schemeIds)) {
                filter.and("scheme", QCP.in, schemeIds);
            } else {
                // No matching scheme also forces an empty result rather than an unfiltered one.
                filter.and(QFilter.of("1 != 1"));
            }
        }

        String selector = this.getArchiveSelector();
        DynamicObjectCollection ccmArchives = QueryServiceHelper.query("ccm_archive", selector, filter.toArray());
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ARCHIVEENTRY);
        // Previous rows are cleared before the new result is copied in field by field.
        entryEntity.clear();
        for (int i = 0; i < ccmArchives.size(); i++) {
            DynamicObject entry = entryEntity.addNew();
            for (String field : ARCHIVEENTRYFIELDS) {
                if (ARCHIVEENTRYBASEDATAFIELDS.contains(field)) {
                    // Base data columns hold ids, so they go to the "_id" field and loadRefence
                    // fills in the objects.
                    entry.set(field + "_id", ccmArchives.get(i).get(field));
                } else {
                    entry.set(field, ccmArchives.get(i).get(field));
                }
            }
        }
        BusinessDataServiceHelper.loadRefence(entryEntity.toArray(), getModel().getDataEntityType().getAllEntities().get(ARCHIVEENTRY));
        this.getView().updateView(ARCHIVEENTRY);
    }

    /**
     * 获取需要查询的档案字段
     *
     * @return
     */
    private String getArchiveSelector() {
        StringBuilder selector = new StringBuilder(100);
        //档案id
        selector.append("id archiveid,");
        //信控维度
        selector.append("dimension dimension,");
        //信控方案使用业务组织
        selector.append("scheme.orgscope orgscope,");
        //信控方案主业务组织
        selector.append("scheme.mainorg mainorg,");
        //信控方案
        selector.append("scheme,");
        //信控方案类型
        selector.append("quotatype,");
        //角色1-4
        selector.append("role0,role1,role2,role3,");
        //币别
        selector.append("scheme.currency currency,");
        //是否单币别控制
        selector.append("scheme.singlecurcontrol singlecurcontrol,");
        //额度
        selector.append("quota,");
        //余额
        selector.append("balance,");
        //初始化时间
        selector.append("initdate,");
        //重算时间
        selector.append("recaldate");
        return selector.toString();
    }

    /**
     * 获取需要查询的重算日志字段
     *
     * @return
     */
    private String getReCalLogSelector() {
        StringBuilder selector = new StringBuilder(100);
        //信控维度
        selector.append("dimension,");
        //档案id
        selector.append("billentry.archiveid archiveid_r,");
        //角色1-4
        selector.append("billentry.role0 role0_r,");
        selector.append("billentry.role1 role1_r,");
        selector.append("billentry.role2 role2_r,");
        selector.append("billentry.role3 role3_r,");
        //信控方案使用业务组织
        selector.append("billentry.scheme.orgscope orgscope_r,");
        //信控方案主业务组织
        selector.append("billentry.scheme.mainorg mainorg_r,");
        //信控方案
        selector.append("billentry.scheme scheme_r,");
        //币别
        selector.append("billentry.scheme.currency currency_r,");
        //是否单币别控制
        selector.append("billentry.scheme.singlecurcontrol singlecurcontrol_r,");
        //额度
        selector.append("billentry.quota quota_r,");
        //变更前余额
        selector.append("billentry.oldbalance balancebefore ,");
        //变更后余额
        selector.append("billentry.newbalance balanceafter ,");
        //初始化时间
        selector.append("billentry.initdate initdate_r,");
        //重算时间
        selector.append("billentry.recaldate recaldate_r");
        return selector.toString();
    }


    /**
     * 查询当前用户的重算任务，若存在则返回其重算日志中的信控维度id
     */
    private Long getReCalDimensionId() {
        long currUserId = RequestContext.get().getCurrUserId();
        // Uses the same creator and task type filter as initForm, so both find the same task.
        QFilter qFilter = new QFilter("creator", QCP.equals, currUserId).and("tasktype", QCP.equals, "RECAL");
        DynamicObject reCalTask = QueryServiceHelper.queryOne("ccm_recaltask", "id", qFilter.toArray());
        if (reCalTask != null) {
            long reCalTaskId = reCalTask.getLong("id");
            QFilter filter = new QFilter("taskid", QCP.equals, reCalTaskId);
            DynamicObject reCalLog = QueryServiceHelper.queryOne("ccm_recallog", "dimension", filter.toArray());
            // Returns null when the user has no task or the task has no log yet.
            if (reCalLog != null) {
                return reCalLog.getLong("dimension");
            }
        }
        return null;
    }

}
