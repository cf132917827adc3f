/*
 * Runs a two-tab credit initialisation page. On the selection tab the user picks a credit
 * dimension, optional role filters and a begin date, queries amount-type archives and selects
 * rows. The "creditinit" operation then checks the schemes, locks the archives and writes a
 * recalculation task with subtasks grouped by order number in one transaction, and runs the orders
 * one after another on a thread pool. The progress bar polls the task record and, once its status
 * leaves "A", shows either the result entry or the failure message. Confirming writes the results
 * back and removes the task data, while the previous-step button discards them; the page cache
 * carries the task id and dimension id between these events.
 */
package kd.scmc.ccm.formplugin.init;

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
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.bos.util.CollectionUtils;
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
 * 信用初始化操作表单页面控制
 */
public class CreditInitFormPlugin extends AbstractFormPlugin
		implements BeforeF7SelectListener, ProgresssListener, HyperLinkClickListener {

	// 维度固定字段_过滤
	public final static int DIMENSION_COUNT = 4;
	/**
	 * Key of the dimension filter field; a change to it runs dimensionChange, and its id is cached
	 * so getEntityType can retype the role fields.
	 */
	public static final String DIMENSION = "dimension_f";
	// 分录相关字段_信用档案
	public static final String ARCHIVEENTRY = "archiveentry";
	public static final String RESULTENTRY = "resultentry";
	/**
	 * Each name is both an alias in getArchiveSelector and a field of the archive entry, because
	 * queryInitArchive copies values by name; a new column must be added in both places.
	 */
	private static final List<String> ARCHIVEENTRYFIELDS = Arrays.asList("archiveid",
			"dimension", "orgscope", "mainorg", "scheme",
			"quotatype", "role0", "role1", "role2", "role3",
			"currency", "singlecurcontrol", "quota",
			"balance", "initdate", "recaldate");
	/**
	 * Fields named here are written through their "_id" property rather than as objects, so that
	 * loadRefence can fill in the referenced basedata afterwards.
	 */
	private static final Set<String> BASEDATAFIELDS = new HashSet<>(Arrays.asList("dimension",
			"mainorg", "scheme", "role0", "role1", "role2",
			"role3", "currency"));
	/**
	 * Each name is an alias in getReCalLogSelector and a field of the result entry;
	 * buildResultEntry copies values across by these names.
	 */
	private static final List<String> RESULTENTRYFIELDS = Arrays.asList("archiveid_r",
			"role0_r", "role1_r", "role2_r", "role3_r",
			"orgscope_r", "mainorg_r", "scheme_r",
			"currency_r", "singlecurcontrol_r", "quota_r",
			"balancebefore", "balanceafter", "initdate_r",
			"recaldate_r");
	/**
	 * Result fields written through "_id" and resolved later by loadRefence, in the same way as
	 * BASEDATAFIELDS.
	 */
	private static final Set<String> RESULTENTRYBASEDATAFIELDS = new HashSet<>(Arrays.asList("role0_r",
			"role1_r", "role2_r", "role3_r", "mainorg_r",
			"scheme_r", "currency_r"));
	/**
	 * Only these four filter fields get the archive-based F7 restriction; removing "_f" from a
	 * name gives the archive column it is matched against.
	 */
	private static final List<String> ROLEFILTERFIELDS = Arrays.asList("role0_f",
			"role1_f", "role2_f", "role3_f");
	/**
	 * Page cache key for the current task id, stored as a string. doCreditInit and initForm set
	 * it; onProgress, the preview, confirmResult and cancelCreditInit read it; confirm and cancel
	 * remove it.
	 */
	public static final String RECALTASKID = "recaltaskid";

	/**
	 * Tab keys passed to changeCurrentTab, which also sets which buttons are visible on each tab.
	 */
	public static final String SELECTTAB = "selecttab";
	public static final String INITTAB = "inittab";
	// 信控重算分片时间范围（月）
	public final static int RANGE = 6;
	// 控件编码
	public static final String BTNSEARCH = "btnsearch";
	public static final String BTNREST = "btnrest";
	public static final String BTNPRE = "btnpre";
	public static final String BTNINIT = "btninit";
	public static final String BTNCONFIRM = "btnconfirm";
	public static final String PROGRESSBARAP = "progressbarap";
	public static final String PROGRESSPANEL = "progresspanel";
	public static final String RESULTPANEL = "resultpanel";
	// 页面缓存
	public static final String DIMENSIONIDCACHEKEY = "dimensionidcachekey";

	/**
	 * The three managers are plain instance fields, so each plugin instance has its own; the async
	 * runnable captures this instance and uses them.
	 */
	private CreditReCalTaskManager reCalTaskManager = new CreditReCalTaskManager();
	private CreditReCalService reCalService = new CreditReCalService();
	private CreditReCalMutexManager mutexManager = new CreditReCalMutexManager();

	// 缓存基础资料查询结果，减少数据库交互
	private Map<String, Set<Long>> baseDataCache = new HashMap<>(16);

	/**
	 * Wires the progress bar to onProgress, five buttons to click, result-grid hyperlinks to
	 * hyperLinkClick, and the F7 of role0_f to role3_f to beforeF7Select; DIMENSION_COUNT must
	 * match the number of role filter fields.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ProgressBar progressBar = this.getControl(PROGRESSBARAP);
		progressBar.addProgressListener(this);
		this.addClickListeners(BTNSEARCH, BTNREST, BTNPRE, BTNINIT, BTNCONFIRM);
		EntryGrid entryGrid = this.getView().getControl(RESULTENTRY);
		if (entryGrid != null) {
			// The result grid is null-checked before use; the progress bar and role filter edits
			// are not.
			entryGrid.addHyperClickListener(this);
		}

		for (int i = 0; i < DIMENSION_COUNT; i++) {
			BasedataEdit roleEdit = this.getControl("role" + i + "_f");
			roleEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// Hides all twelve role fields (filter, archive entry and result entry); only the roles
		// the dimension defines are shown again, by modifyArchiveFieldsByDimension and
		// modifyResultFieldsByDimension.
		super.afterBindData(e);
		// 隐藏角色字段
		this.getView().setVisible(false,
				new String[] { "role0_f", "role1_f", "role2_f",
						"role3_f", "role0", "role1", "role2", "role3",
						"role0_r", "role1_r", "role2_r",
						"role3_r" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 判断默认哪个页签
		this.initForm();
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// Three independent checks (license, permission, new credit control); each failing one
		// cancels opening, and a later failing check replaces the cancel message set by an earlier
		// one.
		super.preOpenForm(e);

		// 打开表单时检查授权
		Long userId = RequestContext.get().getCurrUserId();
		String appId = e.getFormShowParameter().getAppId();
		AppInfo appInfo = AppMetadataCache.getAppInfo(appId);

		// Checks the license for the "ccm_credit_init" business object under the app resolved from
		// the show parameter; on failure the license result supplies the form shown instead.
		LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkByAppAndBizObj(appInfo.getId(),
				"ccm_credit_init", userId);
		if (!licenseCheckResult.getHasLicense()) {
			e.setCancel(true);
			e.setCancelFormShowParameter(licenseCheckResult.getCancelFormShowParameter());
		}
		// The same permission item code is passed to PermissionHelper.getAllPermOrgs in
		// queryInitArchive, so opening the page and querying archives rely on one permission.
		if (!PermissionServiceHelper.checkPermission(userId, "ccm", "ccm_credit_init",
				"0K6+MBJG6TZL")) {
			e.setCancelMessage(ResManager.loadKDString("无“信用初始化”权限，请联系管理员。", "CCM-W-513271", "scmc-ccm"));
			e.setCancel(true);
		}

		// 只有新信控才能开启
		if (!CcmAppParamHelper.useNewCreditCtl()) {
			e.setCancelMessage(ResManager.loadKDString("请KSM提单申请协助，完成信用流水升级到按单据行记录后，才能使用该功能。", "CCM-W-385826", "scmc-ccm"));
			e.setCancel(true);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Offers only roles that already appear in archives of the chosen dimension. For example,
		// role1_f queries the "role1" column of ccm_archive filtered by the dimension id.
		if (evt.getProperty() instanceof BasedataProp) {
			BasedataProp property = (BasedataProp) evt.getProperty();
			String name = property.getName();

			if (ROLEFILTERFIELDS.contains(name)) {
				// The dimension is read without a null check, so the role filters are expected to
				// be used after a dimension is chosen.
				DynamicObject dimension = (DynamicObject) this.getModel().getValue(DIMENSION);
				Long dimensionId = dimension.getLong("id");
				String roleName = name.replace("_f", "");

				QFilter filter = new QFilter("dimension", "=", dimensionId);
				// 只允许选择已存在档案中的角色
				DynamicObjectCollection archives = QueryServiceHelper.query("ccm_archive", roleName,
						filter.toArray());
				// A set, so a role shared by many archives is added to the id filter only once.
				Set<Long> roleIds = new HashSet<>(16);
				for (DynamicObject archive : archives) {
					roleIds.add(archive.getLong(roleName));
				}

				// 基础资料带masterid字段时按masterid过滤
				String idField = "id";
				// Basedata with a masterid field is matched on masterid, because archive role
				// columns hold masterids (see queryInitArchive). There "masterid = id" keeps only
				// the master version of each record in the list.
				if (property.getComplexType().getProperties().get("masterid") != null) {
					idField = "masterid";
				}
				// Replaces the dimension filter with an id (or masterid) filter over the collected
				// role ids before it is added to the F7.
				filter = new QFilter(idField, "in", roleIds);
				if ("masterid".equals(idField)) {
					filter.and(QFilter.of("masterid = id"));
				}

				evt.addCustomQFilter(filter);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the dimension field is handled; role filters and the begin date are read directly
		// when buttons or operations run.
		String propName = e.getProperty().getName();

		// 维度变化时，清空已选的角色过滤和档案，并按维度调整角色字段
		if (DIMENSION.equals(propName)) {
			dimensionChange();
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Only reset, search and previous step run here; initialisation and confirmation run from
		// afterDoOperation once their operations succeed.
		if (evt.getSource() instanceof Control) {
			Control source = (Control) evt.getSource();
			String key = source.getKey();
			switch (key) {
			// 重置
			case BTNREST:
				resetForm();
				break;
			// 查询
			case BTNSEARCH:
				queryInitArchive();
				break;
			// 上一步
			case BTNPRE:
				cancelCreditInit();
				break;
			default:
				break;
			}

		}
	}

	@Override
	public void onProgress(ProgressEvent evt) {
		// 取重算任务ID
		String reCalTaskId = this.getPageCache().get(RECALTASKID);
		// 先防空判断
		if (StringUtils.isNotBlank(reCalTaskId)) {
			long taskId = Long.parseLong(reCalTaskId);
			QFilter qFilter = new QFilter("id", "=", taskId);
			// Re-reads the task record on every poll, so the bar follows subtaskfinish as the
			// async subtasks update it.
			DynamicObject reCalTask = QueryServiceHelper.queryOne("ccm_recaltask",
					"id,subtasktotal,subtaskfinish,status",
					qFilter.toArray());
			// 设置进度条
			int processRate = this.getProcessRate(reCalTask);
			// Sets the bar and the text label to the same percentage from getProcessRate.
			evt.setProgress(processRate);
			this.setProcessLabelTxt(processRate);

			// 观察任务状态，判断是否停止进度条
			if (!"A".equals(reCalTask.getString("status"))) {
				// Any status other than "A" ends polling; changeReCalTabByTask then shows the
				// result for "B" or the error for "C".
				ProgressBar progressBar = this.getControl(PROGRESSBARAP);
				// 停止进度条
				progressBar.stop();
				// 根据任务情况进入下一页签
				this.changeReCalTabByTask(reCalTask);
			}

		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		String fieldName = evt.getFieldName();
		int rowIndex = evt.getRowIndex();
		// Only the balanceafter column of the result entry opens the journal preview for that row.
		if ("balanceafter".equals(fieldName)) {
			this.showReCalJournalPreView(rowIndex);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// A failed operation returns at once, so no task is created or confirmed.
		boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
		// 未执行成功，不进行操作更新
		if (!success) {
			return;
		}
		switch (operateKey) {
		case "creditinit":
			this.doCreditInit();
			break;
		case "confirmresult":
			this.confirmResult();
			break;
		default:
			break;
		}
	}

	/**
	 * 展示信用流水明细
	 */
	private void showReCalJournalPreView(int rowIndex) {
		// Opens ccm_recaljouralpreview as a modal form, passing archive id, task id, scheme id,
		// the "INIT" type and the cached dimension id as custom parameters.
		String taskId = this.getPageCache().get(RECALTASKID);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ccm_recaljouralpreview");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		Object archiveId = this.getModel().getValue("archiveid_r", rowIndex);
		DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme_r", rowIndex);
		Map<String, Object> params = new HashMap<>(4);
		params.put("archiveid", archiveId.toString());
		params.put("taskid", taskId);
		params.put("schemeid", scheme.getPkValue().toString());
		params.put("recaltype", "INIT");
		params.put(DIMENSIONIDCACHEKEY, this.getPageCache().get(DIMENSIONIDCACHEKEY));
		showParameter.setCustomParams(params);
		this.getView().showForm(showParameter);

	}

	/**
	 * 执行信用初始化
	 */
	private void doCreditInit() {
		// 1.获取当前信用档案
		EntryGrid entryGrid = this.getControl(ARCHIVEENTRY);
		// Row indexes into ARCHIVEENTRY; each index is read back through getModel().getValue with
		// "archiveid", "scheme" and "role0".."role3".
		int[] selectRows = entryGrid.getSelectRows();

		// 2.防空check校验
		Map<Long, CreditScheme> schemeMap = this.getCreditSchemeMap(selectRows);
		// The scheme map is built first because the check needs it; with no rows selected the map
		// is empty and doInitCheck throws the "select first" message.
		this.doInitCheck(selectRows, schemeMap);

		Set<Long> archiveIds = this.getSelectArchiveIds(selectRows);
		// getSelectArchiveIds keeps only ids still present in ccm_archive, so a smaller set means
		// an archive was removed since the query; two selected rows with the same archive id would
		// also make it smaller.
		if (archiveIds.size() < selectRows.length) {
			throw new KDBizException(ResManager.loadKDString("信用档案已被删除，请重新筛查档案。", "CCM-W-088165", "scmc-ccm"));
		}

		// 3.创建重算任务
		long reCalTaskId = DB.genGlobalLongId();
		// Declared outside the try so the values built inside can be passed to the async run after
		// the transaction closes.
		Date beginDate;
		Map<Integer, List<ReCalTaskParam>> orderMap;

		// 4.构建信控重算任务参数
		TXHandle txHandle = TX.required();
		// Mutex, cached id, log, task and subtasks are created inside one required transaction so
		// they commit or roll back together.
		try {
			// 加互斥锁
			mutexManager.addMutex(reCalTaskId, archiveIds, "INIT");
			// 构建重算子任务
			beginDate = (Date) this.getModel().getValue("begindate");
			// Returns subtask parameters keyed by order number; see buildSubTaskParamMap for how
			// orders are assigned.
			orderMap = this.buildSubTaskParamMap(selectRows, reCalTaskId, beginDate,
					schemeMap);

			// The id is cached before the records are written, so if the transaction fails the
			// cache still points to a task that was never committed.
			this.getPageCache().put(RECALTASKID, reCalTaskId + "");

			// 构建重算日志、重算主任务、重算子任务
			DynamicObject dimension = (DynamicObject) this.getModel().getValue(DIMENSION);
			// The log is written with the dimension id, which getReCalDimensionId and
			// buildResultEntry later read back from ccm_recallog.
			reCalService.createReCalLog(reCalTaskId, "INIT", beginDate,
					dimension.getLong("id"), archiveIds);
			reCalTaskManager.createReCalTask(reCalTaskId, orderMap, beginDate, "INIT");
			reCalTaskManager.createReCalSubTask(orderMap);
		} catch (Exception ex) {
			// Any exception marks the whole transaction for rollback and is rethrown, so the user
			// sees the error and the form stays on the selection tab.
			txHandle.markRollback();
			throw ex;
		} finally {
			// Closing in finally ends the transaction on both paths; it commits only when no
			// rollback was marked.
			txHandle.close();
		}
		// 5.调用异步线程执行信控重算任务: the task, its subtasks and the mutex are committed by now
		this.asyncExecuteReCalTask(reCalTaskId, orderMap, archiveIds, beginDate);
		// Switching to the init tab starts the progress bar, which begins polling through
		// onProgress.
		this.changeCurrentTab(INITTAB);
	}

	/**
	 * 确定初始化结果
	 */
	private void confirmResult() {
		// 先防空判断
		String taskIdStr = this.getPageCache().get(RECALTASKID);
		// With no cached task id nothing is written, and the tab does not change.
		if (StringUtils.isNotBlank(taskIdStr)) {
			TXHandle txHandle = TX.required();
			try {
				long taskId = Long.parseLong(taskIdStr);
				// 更新所有信用档案、删除重算日志、重算主任务、重算子任务
				reCalService.confirmArchiveAndJournal(taskId, true);
				// Runs after confirmArchiveAndJournal in the same transaction, so the task data is
				// removed only if the archives were confirmed.
				reCalTaskManager.removeTaskInfo(taskId);
				// 删除互斥锁
				this.mutexManager.removeMutex(taskId);

				// 清空缓存
				this.getPageCache().remove(RECALTASKID);
			} catch (Exception ex) {
				txHandle.markRollback();
				throw ex;
			} finally {
				txHandle.close();
			}

		}
	}

	/**
	 * 取消信用初始化
	 */
	private void cancelCreditInit() {
		// The cleanup runs in one transaction; the bar is stopped and the selection tab is shown
		// even when no task id was cached.
		TXHandle txHandle = TX.required();
		try {
			String taskIdStr = this.getPageCache().get(RECALTASKID);
			// 先防空判断
			if (StringUtils.isNotBlank(taskIdStr)) {
				// 删除本次信控重算产生的所有数据
				long taskId = Long.parseLong(taskIdStr);
				// 删除重算流水
				reCalService.removeReCalJournal(taskId);
				// 删除重算日志、重算主任务、重算子任务
				reCalTaskManager.removeTaskInfo(taskId);
				// 删除互斥锁
				this.mutexManager.removeMutex(taskId);

				// 清空缓存
				this.getPageCache().remove(RECALTASKID);
			}
		} catch (Exception ex) {
			txHandle.markRollback();
			throw ex;
		} finally {
			txHandle.close();
		}

		// 停止进度条
		ProgressBar progressBar = this.getControl(PROGRESSBARAP);
		// Stops polling so onProgress no longer reads a task that has just been removed.
		progressBar.stop();

		// 跳回筛选档案页面
		this.changeCurrentTab(SELECTTAB);
	}

	/**
	 * 表单初始化，存在未确认的初始化任务时进入初始化页签
	 */
	private void initForm() {
		// 获取重算主维度
		Long reCalDimensionId = this.getReCalDimensionId();
		// Caching the pending task's dimension before the tab is chosen lets getEntityType give
		// the role fields the right basedata types for that dimension.
		if (reCalDimensionId != null) {
			this.getPageCache().put(DIMENSIONIDCACHEKEY, String.valueOf(reCalDimensionId));
		}

		// 判断默认哪个页签
		long currUserId = RequestContext.get().getCurrUserId();
		// The filter has only creator and type "INIT", with no status, so a finished but
		// unconfirmed task also reopens the init tab; the first poll then stops the bar and shows
		// the result or the error.
		QFilter qFilter = new QFilter("creator", "=", currUserId).and("tasktype", "=",
				"INIT");
		DynamicObject reCalTask = QueryServiceHelper.queryOne("ccm_recaltask",
				"id,subtasktotal,subtaskfinish,status",
				qFilter.toArray());
		if (reCalTask == null) {
			this.changeCurrentTab(SELECTTAB);
		} else {
			// Restores the task id so polling, preview, confirm and cancel work on the pending
			// task after the page is reopened.
			this.getPageCache().put(RECALTASKID, reCalTask.getString("id"));
			this.changeCurrentTab(INITTAB);
		}
	}

	/**
	 * 页签切换
	 * 
	 * @param tabName 目标页
	 */
	private void changeCurrentTab(String tabName) {
		// 切换页签
		Tab tab = this.getControl("tabap");
		// Selection tab: hide previous/confirm, show init. Init tab: show progress, hide result,
		// start the bar and lock previous/confirm until the task ends.
		tab.activeTab(tabName);

		// 更新控件可视状态
		if (SELECTTAB.equals(tabName)) {
			this.getView().setVisible(false, new String[] { BTNPRE, BTNCONFIRM });
			this.getView().setVisible(true, new String[] { BTNINIT });
		} else {
			this.getView().setVisible(true, new String[] { BTNPRE, BTNCONFIRM, PROGRESSPANEL });
			this.getView().setVisible(false, new String[] { BTNINIT, RESULTPANEL });
			// 启动进度条
			ProgressBar progressBar = this.getControl(PROGRESSBARAP);
			// Starting the bar triggers the onProgress polling; it is stopped in onProgress, when
			// the status leaves "A", or in cancelCreditInit.
			progressBar.start();
			// 修改进度条样式-主题色
			HashMap<String, Object> fieldMap = new HashMap<String, Object>(1);
			String themeColor = "themeColor";
			// Resets the bar colour to the theme colour, since updateViewWhenFail may have turned
			// it red on an earlier run.
			fieldMap.put("fc", themeColor);
			this.getView().updateControlMetadata(PROGRESSBARAP, fieldMap);

			// 默认开始为0%
			progressBar.setPercent(0);
			// The text starts at 0% so the last run's percentage is not shown before the first
			// poll; previous and confirm are then disabled.
			this.setProcessLabelTxt(0);
			// 锁定按钮，防止交互
			this.getView().setEnable(false, BTNPRE, BTNCONFIRM);

		}
	}

	/**
	 * 根据任务结果进入重算结果页
	 * 
	 * @param reCalTask 重算任务
	 */
	private void changeReCalTabByTask(DynamicObject reCalTask) {
		// A null task, for example one removed between polls, leaves the view as it is.
		if (reCalTask != null) {
			String status = reCalTask.getString("status");
			long reCalTaskId = reCalTask.getLong("id");
			switch (status) {
			// 成功切换至成功结果页
			case "B":
				updateViewWhenSuccess(reCalTaskId);
				break;
			// 失败提示失败，停在本页不动
			case "C":
				updateViewWhenFail(reCalTaskId);
				break;
			// Any other status changes nothing here; the bar has already been stopped by
			// onProgress.
			default:
				break;
			}
		}
	}

	/**
	 * 任务执行成功，更新界面
	 * 
	 * @param reCalTaskId
	 */
	private void updateViewWhenSuccess(long reCalTaskId) {
		// 切换任务界面
		this.getView().setVisible(false, new String[] { PROGRESSPANEL });
		// Success swaps the progress panel for the result panel and re-enables previous and
		// confirm before the result rows are loaded.
		this.getView().setVisible(true, new String[] { RESULTPANEL });
		// 解开按钮
		this.getView().setEnable(true, BTNPRE, BTNCONFIRM);
		// 构造结果界面
		this.buildResultEntry(reCalTaskId);
	}

	/**
	 * 任务执行失败，更新界面
	 * 
	 * @param reCalTaskId
	 */
	private void updateViewWhenFail(long reCalTaskId) {
		// The failure reason is read from the errormsg of this task's recalculation log and shown
		// in the progress text label.
		QFilter filter = new QFilter("taskid", "=", reCalTaskId);
		DynamicObject reCalLog = QueryServiceHelper.queryOne("ccm_recallog", "errormsg",
				filter.toArray());
		String errorMsg = reCalLog.getString("errormsg");

		// 停在本页，并提示失败原因
		Label label = this.getControl("progresstxt");
		// The error text is put into the translated message with %1$s, so it appears in the
		// brackets after the fixed text.
		String formatMsg = String.format(ResManager.loadKDString("信用重算/初始化失败，请根据提示处理后再操作。（失败原因：%1$s）",
				"CCM-W-331154", "scmc-ccm"), errorMsg);
		label.setText(formatMsg);
		// 切换任务界面
		this.getView().setVisible(true, new String[] { PROGRESSPANEL });
		this.getView().setVisible(false, new String[] { RESULTPANEL });
		// 解开返回按钮
		this.getView().setEnable(true, BTNPRE);
		// 设置进度条红色
		HashMap<String, Object> fieldMap = new HashMap<String, Object>(1);
		// Turns the bar red to mark failure; changeCurrentTab sets it back to the theme colour on
		// the next run.
		String red = "rgba(255,0,0,0.7)";
		fieldMap.put("fc", red);
		this.getView().updateControlMetadata(PROGRESSBARAP, fieldMap);
	}

	/**
	 * 构造结果分录
	 * 
	 * @param reCalTaskId 重算任务ID
	 */
	private void buildResultEntry(long reCalTaskId) {
		// The selector reads billentry columns, so each returned row is one log entry row, and
		// each becomes one result row.
		QFilter filter = new QFilter("taskid", "=", reCalTaskId);
		DynamicObjectCollection reCalArchives = QueryServiceHelper.query("ccm_recallog",
				this.getReCalLogSelector(), filter.toArray());
		DynamicObjectCollection entries = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(RESULTENTRY);
		// Old rows are cleared first, so repeated polls or reopening never duplicate results.
		entries.clear();
		if ((reCalArchives != null) && !reCalArchives.isEmpty()) {
			// 修改结果字段，根据维度，重算日志的维度都是一样的
			long dimensionId = reCalArchives.get(0).getLong("dimension");
			// Caches the log's dimension so getEntityType types the result role fields by that
			// dimension; the first row is used because all rows share one dimension.
			this.getPageCache().put(DIMENSIONIDCACHEKEY, String.valueOf(dimensionId));
			this.modifyResultFieldsByDimension(dimensionId);
			for (int i = 0; i < reCalArchives.size(); i++) {
				DynamicObject entry = entries.addNew();
				for (String field : RESULTENTRYFIELDS) {
					if (RESULTENTRYBASEDATAFIELDS.contains(field)) {
						// Basedata fields get their id through "_id"; loadRefence below loads the
						// referenced objects for display.
						entry.set(field + "_id", reCalArchives.get(i).get(field));
					} else {
						entry.set(field, reCalArchives.get(i).get(field));
					}
				}
			}

			// Loads the referenced basedata for all new rows in one call, using the result entry's
			// type from the model.
			BusinessDataServiceHelper.loadRefence(entries.toArray(),
					this.getModel().getDataEntityType().getAllEntities().get(RESULTENTRY));
		}

		// Refreshes only the result entry grid so the new rows are shown.
		this.getView().updateView(RESULTENTRY);
	}

	/**
	 * 设置处理进度文字描述
	 * 
	 * @param processRate 处理进度
	 */
	private void setProcessLabelTxt(int processRate) {
		// 设置进度条文字描述
		Label label = this.getControl("progresstxt");
		// Fills the {0} placeholder of the translated text with the whole-number percentage.
		label.setText(ResManager.loadKDString("处理进度：{0}％。", "CCM-W-325000", "scmc-ccm", processRate));
	}

	/**
	 * 获取处理进度,因为还有最终的结果生成，所以预留10%。
	 * 
	 * @param reCalTask
	 * @return int进度百分比
	 */
	private int getProcessRate(DynamicObject reCalTask) {
		// Finished subtasks scale to 90%, with integer division; for example, 3 of 10 gives 3 * 90
		// / 10 = 27. Only status "B" gives 100, so a running task shows at most 90 even when all
		// subtasks are done.
		int subTaskFinish = reCalTask.getInt("subtaskfinish");
		int subTaskTotal = reCalTask.getInt("subtasktotal");

		int processRate = (subTaskFinish * 90 / subTaskTotal);
		// 任务完成，进度100%
		if ("B".equals(reCalTask.getString("status"))) {
			processRate = 100;
		}
		return processRate;
	}

	/**
	 * 切换信用维度下的角色
	 */
	private void dimensionChange() {
		// A cleared dimension stores null in the cache, which getEntityType treats as blank and so
		// leaves the entity type unchanged.
		DynamicObject dimension = (DynamicObject) this.getModel().getValue(DIMENSION);
		if (dimension == null) {
			this.getPageCache().put(DIMENSIONIDCACHEKEY, null);
		} else {
			this.getPageCache().put(DIMENSIONIDCACHEKEY, dimension.getString("id"));
		}
		for (int i = 0; i < DIMENSION_COUNT; i++) {
			// Clears role filters because they refer to basedata of the previous dimension's
			// roles, which may now be of other types.
			this.getModel().setValue("role" + i + "_f", null);
		}
		// Archive rows from the previous dimension are removed so they cannot be initialised under
		// the new one.
		this.getModel().deleteEntryData(ARCHIVEENTRY);
		modifyArchiveFieldsByDimension(dimension);
	}

	/**
	 * 根据维度修改初始化页签的字段
	 * 
	 * @param dimension 信用维度
	 */
	private void modifyArchiveFieldsByDimension(DynamicObject dimension) {

		// All role filter and archive role fields are hidden first, so roles the new dimension
		// lacks stay hidden; with no dimension the method stops here.
		this.getView().setVisible(false,
				new String[] { "role0_f", "role1_f", "role2_f",
						"role3_f", "role0", "role1", "role2",
						"role3" });
		if (dimension == null) {
			return;
		}
		// The mapper supplies the dimension's role field keys (for example "role0") and their
		// display names, which become the captions of the matching filter and entry fields.
		DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
		List<String> roleFieldKeys = mapper.getRoleFieldKeys();
		for (String roleFieldKey : roleFieldKeys) {
			// 字段名
			LocaleString roleName = mapper.getRoleDisplayName(roleFieldKey);
			// 设置过滤字段
			BasedataEdit roleEdit = this.getView().getControl(roleFieldKey + "_f");
			roleEdit.setCaption(roleName);
			// 设置档案分录的字段
			BasedataEdit roleColumn = this.getView().getControl(roleFieldKey);
			roleColumn.setCaption(roleName);

			// Only the mapped roles are shown, both the filter field ("_f") and the archive entry
			// column.
			this.getView().setVisible(true, new String[] { roleFieldKey + "_f", roleFieldKey });

		}
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		super.getEntityType(e);
		MainEntityType originalEntityType = e.getOriginalEntityType();

		// 获取信用维度
		String dimensionIdStr = this.getPageCache().get(DIMENSIONIDCACHEKEY);
		// With no cached dimension the original entity type is kept, so the role fields keep their
		// default basedata types.
		if (StringUtils.isBlank(dimensionIdStr)) {
			return;
		}

		// 克隆原始实体类型，设置信用维度元素的基础资料
		MainEntityType newEntityType = null;
		try {
			// The basedata changes below are made on the cloned type, which is then set as the new
			// entity type for this form.
			newEntityType = (MainEntityType) originalEntityType.clone();
		} catch (CloneNotSupportedException cloneEx) {
			throw new RuntimeException(cloneEx);
		}

		// The same mapper is used for the filter field, the archive entry column and the result
		// column of each role.
		DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(Long.valueOf(dimensionIdStr));
		List<String> roleFieldKeys = mapper.getRoleFieldKeys();

		for (String roleFieldKey : roleFieldKeys) {

			String baseDataKey = mapper.getFieldBaseDataKey(roleFieldKey);
			// 映射过滤角色
			BasedataProp prop = (BasedataProp) newEntityType.getProperty(roleFieldKey + "_f");
			// Points the role filter field at the role's basedata entity and sets the matching
			// type, so F7 selection and stored values use that basedata.
			prop.setBaseEntityId(baseDataKey);
			DynamicObjectType baseDataType = EntityMetadataCache.getDataEntityType(baseDataKey);
			prop.setComplexType(baseDataType);

			// 映射档案分录角色
			EntryProp entryProp = (EntryProp) newEntityType.getProperty(ARCHIVEENTRY);
			// Each role column of the archive entry is retyped the same way as its filter field.
			BasedataProp roleProp = (BasedataProp) entryProp.getDynamicCollectionItemPropertyType()
					.getProperty(roleFieldKey);
			roleProp.setBaseEntityId(baseDataKey);
			roleProp.setComplexType(baseDataType);

			// 映射结果角色
			EntryProp resultEntryProp = (EntryProp) newEntityType.getProperty(RESULTENTRY);
			String resultRoleFieldKey = roleFieldKey + "_r";
			BasedataProp resultRoleProp = (BasedataProp) resultEntryProp.getDynamicCollectionItemPropertyType()
					.getProperty(resultRoleFieldKey);
			// The result role field is null-checked before it is set; the filter and archive
			// fields are cast and used without a check.
			if (resultRoleProp != null) {
				resultRoleProp.setBaseEntityId(baseDataKey);
				resultRoleProp.setComplexType(baseDataType);
			}
		}

		e.setNewEntityType(newEntityType);
	}

	/**
	 * 根据信用维度，修改结果基础字段
	 * 
	 * @param dimensionId 信用维度
	 */
	private void modifyResultFieldsByDimension(long dimensionId) {
		// 修改分录字段名
		this.getView().setVisible(false, new String[] { "role0_r", "role1_r",
				"role2_r", "role3_r", });
		// Hides all four result role columns first, then shows and captions only those the
		// dimension defines, as the archive fields are handled.
		DimensionEntryFieldMapper dimensionEntryFieldMapper = new DimensionEntryFieldMapper(dimensionId);
		List<String> roleFieldKeys = dimensionEntryFieldMapper.getRoleFieldKeys();
		for (String roleFieldKey : roleFieldKeys) {
			LocaleString roleName = dimensionEntryFieldMapper.getRoleDisplayName(roleFieldKey);
			// 设置分录字段
			BasedataEdit roleColumn_r = this.getView().getControl(roleFieldKey + "_r");
			roleColumn_r.setCaption(roleName);
			this.getView().setVisible(true, new String[] { roleFieldKey + "_r" });
		}
	}

	/**
	 * 构建信用档案中每个信控方案的map，防止反复重新解析信控方案结构
	 * 
	 * @param selectRows
	 * @return
	 */
	private Map<Long, CreditScheme> getCreditSchemeMap(int[] selectRows) {
		// 1.获取当前信用档案中所有的信控方案
		Map<Long, CreditScheme> schemeMap = new HashMap<>(16);
		// An empty map for no selection lets doInitCheck report the missing selection.
		if (selectRows == null || selectRows.length == 0) {
			return schemeMap;
		}
		final ICreditSchemeService schemeService = CreditServiceFactory.doCreateEffectiveCreditScheme(null);
		for (Integer rowIndex : selectRows) {
			Long schemeId = ((DynamicObject) this.getModel().getValue("scheme", rowIndex))
					.getLong("id");
			// Each scheme is loaded once even when many rows share it; for example, rows on
			// schemes 5, 5 and 7 cause two loads.
			schemeMap.computeIfAbsent(schemeId, k -> {
				return schemeService.getCreditSchemeById(k);
			});
		}

		return schemeMap;
	}

	/**
	 * 执行初始化前check校验
	 * 
	 * @param selectRows 被选中的行
	 * @param schemeMap  信用档案中的信控方案
	 */
	private void doInitCheck(int[] selectRows, Map<Long, CreditScheme> schemeMap) {
		if (selectRows == null || selectRows.length == 0) {
			// Thrown before any query, so no task is built without selected rows.
			throw new KDBizException(ResManager.loadKDString("请先选择要初始化的档案，再初始化。", "CCM-W-131166", "scmc-ccm"));
		}

		// a)查看所选档案对应方案是否被禁用或未审核
		QFilter schemeFilter = new QFilter("id", "in", schemeMap.keySet())
				.and("enable", "=", "1").and("status", "=", "C");
		// Keeps only enabled schemes with status "C" among the schemes of the selected rows.
		DynamicObjectCollection schemeCols = QueryServiceHelper.query("ccm_scheme",
				"id", schemeFilter.toArray());

		// Fewer matches than distinct scheme ids means at least one selected row uses a disabled
		// scheme or one not in status "C".
		if ((schemeCols.size()) < schemeMap.size()) {
			throw new KDBizException(ResManager.loadKDString("所选数据中包含非审核或禁用状态信控方案的信用档案，请重新选择。", "CCM-W-628078", "scmc-ccm"));
		}
		// b)额度类信控方案检查：重算条件已维护、同一单据无多个策略、单据日期字段已维护
		Set<String> billStrategySet = null;
		for (CreditScheme creditScheme : schemeMap.values()) {
			String quotaType = creditScheme.getQuotaType().getQuotaType();
			// 只校验额度类型的信控方案
			if (!"amount".equals(quotaType)) {
				// Non-amount schemes are skipped by every check below.
				continue;
			}
			// The set is new for each scheme, so the same bill entity may occur in two schemes;
			// only a repeat within one scheme is rejected.
			billStrategySet = new HashSet<>(16);
			List<BillStrategy> billStrategies = creditScheme.getBillStrategies();
			for (BillStrategy billStrategy : billStrategies) {
				// 查看重算条件是否为空
				QFilter reCalCondition = billStrategy.getReCalCondition();
				// A strategy without a recalculation condition stops the check, as
				// getReCalTaskParamsByStrategy adds that condition to every subtask filter.
				if (reCalCondition == null) {
					throw new KDBizException(ResManager.loadKDString("重算的信控方案中，存在未维护信用重算条件的单据策略，请修改单据策略后再使用。",
							"CCM-W-817480", "scmc-ccm"));
				}

				String entityKey = billStrategy.getEntityKey();
				// add returns false when the entity key is already in the set, meaning a second
				// strategy for the same bill in this scheme.
				if (!billStrategySet.add(entityKey)) {
					throw new KDBizException(ResManager.loadKDString(
							"重算的信控方案存在多个信用控制形式为“检查信用额度”的单据策略，请修改后再使用。", "CCM-W-514626", "scmc-ccm"));
				}

				Field billDateField = billStrategy.getConfig().getBillDateField();
				// The bill date field must have a reference key, since buildDateFilters builds
				// every date range on it.
				if ((billDateField == null) || StringUtils.isBlank(billDateField.getReferenceKey())) {
					throw new KDBizException(
							ResManager.loadKDString("请到“信用控制管理>单据注册”应用维护需要重算单据的日期字段。", "MSBD-W-882255", "scmc-ccm"));
				}

			}
		}
	}

	/**
	 * 信控档案中每个信控方案生成重算子任务参数
	 */
	private Map<Integer, List<ReCalTaskParam>> buildSubTaskParamMap(int[] selectRows, long reCalTaskId, Date beginDate,
			Map<Long, CreditScheme> schemeMap) {
		// 信控重算子任务参数分档
		Map<Integer, List<ReCalTaskParam>> orderMap = new HashMap<>(16);
		// 根据所需日期拆分时间范围
		final List<Date> dates = splitDate(beginDate, RANGE);
		// Orders per row: each strategy takes its own order, counted from 0. Close subtasks and
		// the adjustment subtask then share the next order. For strategies S1 and S2, where only
		// S2 has a close condition: S1 → 0, S2 → 1, S2 close and adjustment → 2.
		for (Integer rowIndex : selectRows) {
			// 获取当前行的信控方案
			Long schemeId = ((DynamicObject) this.getModel().getValue("scheme", rowIndex))
					.getLong("id");
			// Looked up from the map built by getCreditSchemeMap, so the scheme is not loaded
			// again per row.
			CreditScheme creditScheme = schemeMap.get(schemeId);

			// 档位号初始为0
			int order = 0;
			List<BillStrategy> billStrategies = creditScheme.getBillStrategies();
			// 按单据策略拆分子任务，每个单据策略一个档位
			for (BillStrategy billStrategy : billStrategies) {
				// One parameter per date range from splitDate, so each strategy adds as many
				// subtasks as there are ranges.
				List<ReCalTaskParam> reCalTaskParams = this.getReCalTaskParamsByStrategy(reCalTaskId, dates, rowIndex,
						creditScheme, billStrategy, false);
				orderMap.computeIfAbsent(order, k -> {
					return new ArrayList<>(16);
				}).addAll(reCalTaskParams);
				// 档位号自增
				order++;
			}
			for (BillStrategy billStrategy : billStrategies) {
				// 未维护关闭重算条件的单据策略跳过
				QFilter reCalCloseCondition = billStrategy.getReCalCloseCondition();
				// Strategies without a close condition add no close subtasks; the others are all
				// placed in the same order.
				if (reCalCloseCondition == null) {
					continue;
				}
				List<ReCalTaskParam> reCalTaskParams = this.getReCalTaskParamsByStrategy(reCalTaskId, dates, rowIndex,
						creditScheme, billStrategy, true);
				// 关闭重算子任务放在同一档位，档位号不自增
				orderMap.computeIfAbsent(order, k -> {
					// The close subtasks use the order after the last strategy, which was not
					// incremented after the last strategy loop.
					return new ArrayList<>(16);
				}).addAll(reCalTaskParams);
			}
			// 额度调整子任务
			ReCalTaskParam adjustSubTaskParam = buildCreditAdjustSubTaskParam(reCalTaskId, creditScheme, rowIndex);
			// 增加子任务参数，档位号不自增。
			orderMap.computeIfAbsent(order, k -> {
				// One adjustment subtask per row, placed in the same last order as the close
				// subtasks.
				return new ArrayList<>(16);
			}).add(adjustSubTaskParam);
		}
		// Every row fills orders 0 to its last without gaps, so the keys run from 0 without gaps;
		// asyncExecuteReCalTask depends on this when it loops from 0 to size - 1.
		return orderMap;
	}

	/**
	 * 根据额度调整单构造重算子任务
	 * 
	 * @param reCalTaskId  重算任务
	 * @param creditScheme 初始化重算方案
	 * @param rowIndex     初始化重算档案行
	 * @return
	 */
	private ReCalTaskParam buildCreditAdjustSubTaskParam(long reCalTaskId, CreditScheme creditScheme, Integer rowIndex) {

		// The begin date is read from the model again; it is the same field doCreditInit passes to
		// the task.
		Date beginDate = (Date) this.getModel().getValue("begindate");
		// 信用档案id
		Long archiveId = (Long) this.getModel().getValue("archiveid", rowIndex);

		List<QFilter> qFilters = new ArrayList<>(16);
		// 构造时间范围条件
		qFilters.add(new QFilter("adjustdate", ">=", DateUtil.getStartOfDay(beginDate)));
		// 构造信用档案条件
		creditScheme.getDimension().getRoles();
		// Limits adjustments to those with an entry for this row's archive.
		qFilters.add(new QFilter("entry.archiveid", "=", (archiveId)));
		// 信用方案条件
		qFilters.add(new QFilter("scheme", "=", creditScheme.getId()));
		// 仅重算审核通过的调整额度单
		qFilters.add(new QFilter("billstatus", "=", "C"));

		// Builds a single subtask on ccm_balanceadjustment with close set to false and no date
		// split, unlike the bill strategy subtasks.
		return reCalTaskManager.buildReCalSubTaskParam(creditScheme.getId(), reCalTaskId, qFilters,
				"ccm_balanceadjustment", (archiveId), false, beginDate, true);
	}

	/**
	 * 根据单据策略，构造重算子任务参数
	 * 
	 * @param reCalTaskId  父任务ID
	 * @param dates        按月份间距拆分的日期集合
	 * @param rowIndex     所在档案行
	 * @param creditScheme 信控方案
	 * @param billStrategy 单据策略
	 * @param isClose      是否使用关闭重算条件
	 * @return 子任务参数集合
	 */
	private List<ReCalTaskParam> getReCalTaskParamsByStrategy(long reCalTaskId, List<Date> dates, Integer rowIndex,
			CreditScheme creditScheme, BillStrategy billStrategy, boolean isClose) {

		// 信用档案id
		Long archiveId = (Long) this.getModel().getValue("archiveid", rowIndex);
		// 信控重算起始时间
		Date beginDate = (Date) this.getModel().getValue("begindate");
		// 单据实体
		String entityKey = billStrategy.getEntityKey();
		// 单据配置
		EntityConfig config = billStrategy.getConfig();
		// 按时间范围构造多条数据过滤器
		List<QFilter> dateFilters = this.buildDateFilters(dates, config);
		// 信控方案条件
		List<QFilter> schemeFilters = this.getSchemeFilter(creditScheme, config, rowIndex);

		// 信控重算条件
		QFilter reCalCondition = billStrategy.getReCalCondition();
		// 关闭重算条件
		QFilter reCalCloseCondition = billStrategy.getReCalCloseCondition();

		// Every subtask filter is the scheme filters, one date range and either the recalculation
		// or the close condition, as chosen by isClose.
		List<ReCalTaskParam> reCalTaskParams = new ArrayList<>(16);
		// 按时间段生成相应的重算子任务参数
		for (QFilter dateFilter : dateFilters) {
			List<QFilter> reCalFilters = new ArrayList<>(16);
			reCalFilters.addAll(schemeFilters);
			reCalFilters.add(dateFilter);
			// isClose picks the condition and is also passed on to buildReCalSubTaskParam.
			if (isClose) {
				// 关闭重算条件
				reCalFilters.add(reCalCloseCondition);
			} else {
				// 信控重算条件
				reCalFilters.add(reCalCondition);
			}
			// 构造子任务参数
			ReCalTaskParam reCalTaskParam = reCalTaskManager.buildReCalSubTaskParam(creditScheme.getId(), reCalTaskId,
					reCalFilters, entityKey, archiveId, isClose, beginDate, true);
			// The list keeps the order of the date ranges, oldest first.
			reCalTaskParams.add(reCalTaskParam);
		}
		return reCalTaskParams;
	}

	/**
	 * 根据时间范围构造单据日期条件
	 * 
	 * @param dates  时间范围
	 * @param config 单据配置
	 * @return
	 */
	private List<QFilter> buildDateFilters(List<Date> dates, EntityConfig config) {

		// 通过单据日期key构造查询条件
		String dateFieldKey = config.getField(CreditElement.ELEMENT_BILLDATE).getReferenceKey();

		// Consecutive dates form half-open ranges: for d0, d1, d2 the filters are [d0, d1), [d1,
		// d2) and from d2 on, with no end, so bills dated after d2 are still included.
		List<QFilter> dateFilters = new ArrayList<>(16);
		for (int i = 0; i < dates.size(); i++) {
			Date startDate = dates.get(i);
			// 区间为左闭右开，最后一段不设结束时间
			Date endDate = null;
			// Only the last range is left open; with a single date there is one filter with no
			// end.
			if (i != dates.size() - 1) {
				endDate = dates.get(i + 1);
			}
			QFilter dateFilter = new QFilter(dateFieldKey, ">=", startDate);
			if (endDate != null) {
				dateFilter = dateFilter.and(dateFieldKey, "<", endDate);
			}
			dateFilters.add(dateFilter);
		}
		return dateFilters;
	}

	/**
	 * 根据被选中行，查看信用档案是否有被删除的
	 * 
	 * @param selectRows 被选中的行
	 * @return 当前仍存在的档案id
	 */
	private Set<Long> getSelectArchiveIds(int[] selectRows) {
		// Collects the archive ids of the selected rows; repeated ids count only once.
		Set<Long> archiveIds = new HashSet<>(16);
		for (int selectRow : selectRows) {
			Long archiveId = (Long) this.getModel().getValue("archiveid", selectRow);
			archiveIds.add(archiveId);
		}

		// 校验是否还存在
		QFilter filter = new QFilter("id", "in", archiveIds);
		DynamicObjectCollection archiveCol = QueryServiceHelper.query("ccm_archive", "id",
				filter.toArray());
		// The set is rebuilt from the query result, so it holds only ids still in ccm_archive; an
		// empty result gives an empty set.
		archiveIds = new HashSet<>(16);
		if (archiveCol != null && !archiveCol.isEmpty()) {
			for (DynamicObject archive : archiveCol) {
				archiveIds.add(archive.getLong("id"));
			}
		}

		return archiveIds;
	}

	/**
	 * 异步执行重算任务
	 * 
	 * @param reCalTaskId 重算任务
	 * @param orderMap    重算子任务参数
	 * @param archiveIds  重算的档案
	 * @param beginDate   重算时间
	 */
	private void asyncExecuteReCalTask(long reCalTaskId, Map<Integer, List<ReCalTaskParam>> orderMap,
			Set<Long> archiveIds, Date beginDate) {
		// The request context is created before submitting, so the pool thread runs under it
		// through RequestContextRunnable.
		SCMCThread defaultThreadPool = SCMCThread.getDefault();
		RequestContext rc = RequestContextCreator.createForThreadPool();
		Runnable runnable = new RequestContextRunnable(() -> {
			try {
				// 按档位批量执行信控重算子任务
				for (int i = 0; i < orderMap.size(); i++) {
					// Orders run in sequence; a missing or empty order is skipped, without
					// starting its counter.
					List<ReCalTaskParam> reCalTaskParams = orderMap.get(i);
					if (reCalTaskParams == null || reCalTaskParams.isEmpty()) {
						continue;
					}
					// 重算任务布置前初始化计数器，标识当前运行中的任务数量
					reCalTaskManager.initTaskRunningCount(reCalTaskId, i, reCalTaskParams.size());
					// All subtasks of one order are dispatched before waiting, and a running count
					// initialised just before lets waitForBatchSubTaskFinish tell when they are
					// done.
					for (ReCalTaskParam reCalTaskParam : reCalTaskParams) {
						// 异步调用重算子任务
						reCalTaskManager.dispatchSubTask(reCalTaskParam);
					}
					// 等待当前批量任务执行完成
					waitForBatchSubTaskFinish(reCalTaskId, i);

					// 当前任务已不在运行中时，中断后续重算操作
					if (!reCalTaskManager.isTaskRunning(reCalTaskId)) {
						// Leaves the order loop once the task is no longer running; control then
						// continues to the log update and status update below.
						break;
					}
				}
				// 更新重算结果日志
				reCalService.updateReCalLog(reCalTaskId, archiveIds, beginDate, true);
				// 任务状态更新为成功
				reCalTaskManager.updateTaskStatus(reCalTaskId, "B");
			} catch (Exception ex) {
				// 任务状态更新为失败
				reCalTaskManager.updateTaskStatus(reCalTaskId, "C");
				// Status "C" is written before the rethrow, so the next onProgress poll stops the
				// bar and shows the log's error message.
				throw ex;
			}
		}, rc);
		// Returns at once; the form learns about progress only through the polling in onProgress.
		defaultThreadPool.execute(runnable);
	}

	/**
	 * 等待当前批量子任务执行结束
	 * 
	 * @param reCalTaskId 重算任务
	 * @param order       档位
	 */
	private void waitForBatchSubTaskFinish(long reCalTaskId, int order) {
		// Checks the order's running count once a second until it is zero, then clears the counter
		// for that order.
		while (reCalTaskManager.getSubTaskRunningCount(reCalTaskId, order) > 0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// 让线程一直等到异步子任务执行结束。
			}
		}
		// 清除当前档位的运行计数
		reCalTaskManager.clearSubTaskRunningCount(reCalTaskId, order);
	}

	/**
	 * 将起始时间到今天按间距月份进行拆分
	 * 
	 * @param beginDate  起始时间
	 * @param range      拆分间距（月）
	 * @return 拆分后的时间
	 */
	private List<Date> splitDate(Date beginDate, int range) {
		// 根据时间间距拆分时间
		List<Date> splitDateList = new ArrayList<>(16);
		// 第一个时间取起始日期当天的开始时间
		splitDateList.add(DateUtil.getStartOfDay(beginDate));

		// Steps of range months from the begin date up to today's start. Example: begin fourteen
		// months ago with range 6 gives begin, begin + 6 and begin + 12 months; begin + 18 is not
		// before today, so it is left out.
		Calendar calendar = Calendar.getInstance();
		// 以当日起始时间作为拆分截止时间
		Date endDate = DateUtil.getStartOfDay(new Date());
		// A begin date on or after today's start skips the loop, leaving only the start of the
		// begin day.
		while (beginDate.before(endDate)) {
			// 设置下一次循环的日期
			calendar.setTime(beginDate);
			// 每次增加range个月
			calendar.add(Calendar.MONTH, range);
			// 获取增加后的日期
			beginDate = calendar.getTime();
			// Only steps strictly before today's start are added, so the last open range in
			// buildDateFilters covers today.
			if (beginDate.before(endDate)) {
				splitDateList.add(beginDate);
			}
		}
		return splitDateList;
	}

	/**
	 * 构造信控方案条件
	 * 
	 * @param creditScheme 信控方案
	 * @param config       单据配置
	 * @param rowIndex     档案行
	 * @return 查询重算单据条件
	 */
	private List<QFilter> getSchemeFilter(CreditScheme creditScheme, EntityConfig config, int rowIndex) {
		// Returns an organisation filter (unless the scope is "GLOBAL") plus one filter for each
		// dimension role, all matched against the bill fields from the entity config.
		List<QFilter> qFilters = new ArrayList<>(16);
		String orgScope = creditScheme.getOrgscope();
		if (!"GLOBAL".equals(orgScope)) {
			// 构造适用组织条件
			Field orgField = config.getOrgField();
			String orgKey = orgField.getReferenceKey();
			// Non-global schemes match the bill's organisation field against the scheme's
			// organisation list.
			QFilter qFilter = new QFilter(orgKey, "in", creditScheme.getOrgScopes());
			qFilters.add(qFilter);
		}

		// 构造角色条件
		List<Role> roles = creditScheme.getDimension().getRoles();
		// Role i of the dimension is read from archive column "role" + i, so the order of the
		// dimension's roles must match role0 to role3.
		for (int i = 0; i < roles.size(); i++) {
			DynamicObject roleValueObj = (DynamicObject) this.getModel().getValue("role" + i, rowIndex);

			Role role = roles.get(i);
			String baseDataEntity = role.getBasedataEntityKey();
			CreditElement element = role.getElement();

			Field field = config.getField(element);
			DynamicProperty property = MetadataUtils.getProperty(config.getEntityKey(), field.getKey());
			boolean isBaseDataProp = property instanceof BasedataProp;
			String fieldKey = field.getReferenceKey();
			// The archive's role value is a masterid, as the F7 and queryInitArchive filters also
			// show.
			Long roleId = roleValueObj.getLong("id");

			// The key combines the basedata entity, the role id and whether the bill field is
			// basedata (master ids) or not (primary keys). The cache lives as long as this plugin
			// instance, so rows that share a role query the database only once.
			String cacheKey = baseDataEntity + "_" + roleId + "_" + isBaseDataProp;
			// 统一客户需要先查出其下的客户，再按客户过滤，可能有多个客户，故用in
			if ("CUSUNICODE".equals(element.getNumber())) {
				// 先看缓存有没有，避免重复查询数据库
				Set<Long> customerIds = baseDataCache.get(cacheKey);
				// For the unified customer element, the masterids of its customers are loaded from
				// ccm_cusunicode; for a non-basedata bill field they are turned into bd_customer
				// primary keys.
				if (customerIds == null) {
					// 从数据库检索
					QFilter idFilter = new QFilter("id", "=", roleId);
					DynamicObjectCollection customers = QueryServiceHelper.query("ccm_cusunicode",
							"entry.e_customer.masterid", idFilter.toArray());
					customerIds = customers.stream().map(p -> p.getLong("entry.e_customer.masterid"))
							.collect(Collectors.toSet());
					// 非基础资料字段时，按masterid转换为对应的主键
					if (!isBaseDataProp) {
						// Looks up every bd_customer primary key whose masterid is in the set, so
						// one masterid may give several keys.
						QFilter filter = new QFilter("masterid", "in", customerIds);
						List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("bd_customer", filter.toArray(),
								"", -1);
						customerIds = primaryKeys.stream().map(p -> Long.parseLong(p.toString()))
								.collect(Collectors.toSet());

					}
					// 放入缓存
					baseDataCache.put(cacheKey, customerIds);
				}

				// Basedata bill fields compare the customer masterids through ".masterid"; other
				// fields compare the primary keys gathered above.
				if (isBaseDataProp) {
					qFilters.add(new QFilter(fieldKey + ".masterid", "in", customerIds));
				} else {
					qFilters.add(new QFilter(fieldKey, "in", customerIds));
				}

			} else if (isBaseDataProp) {
				// A basedata bill field compares the role's masterid through ".masterid" directly,
				// with no lookup or cache entry.
				qFilters.add(new QFilter(fieldKey + ".masterid", "=", roleId));
			} else {
				// 先查缓存
				Set<Long> baseIds = baseDataCache.get(cacheKey);
				// For a non-basedata bill field, all primary keys sharing the role's masterid are
				// looked up once per cache key and reused for later rows.
				if (baseIds == null) {
					// 从数据库里检索
					QFilter filter = new QFilter("masterid", "=", roleId);
					List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(baseDataEntity, filter.toArray(), "",
							-1);
					baseIds = primaryKeys.stream().map(p -> Long.parseLong(p.toString())).collect(Collectors.toSet());
					// 放入缓存
					baseDataCache.put(cacheKey, baseIds);
				}

				// Matches the bill field against every primary key of the role's versions, not
				// just one id.
				qFilters.add(new QFilter(fieldKey, "in", baseIds));
			}
		}
		return qFilters;
	}

	/**
	 * 重置页面条件
	 */
	private void resetForm() {
		// Clears the dimension and the begin date; role filters and archive rows are left to the
		// dimension handling.
		this.getModel().setValue(DIMENSION, null);
		this.getModel().setValue("begindate", null);
	}

	private void queryInitArchive() {

		// The dimension is read without a null check, so the search expects a dimension to be
		// chosen.
		DynamicObject dimension = (DynamicObject) this.getModel().getValue(DIMENSION);
		Date startOfDay = DateUtil.getStartOfDay(new Date());
		Date endOfDay = DateUtil.getEndOfDay(new Date());

		// Keeps only normal, amount-type archives of the dimension whose begin and end dates
		// include today.
		QFilter filter = new QFilter("dimension", "=", dimension.getPkValue())
				.and("archivetype", "=", "normal")
				.and("quotatype", "=", "amount")
				.and("begindate", "<=", endOfDay).and("enddate", ">=", startOfDay);

		// Role filters add one condition each, on the selected role's masterid, because the
		// archive role columns hold masterids.
		for (int i = 0; i < DIMENSION_COUNT; i++) {
			DynamicObject roleValue = (DynamicObject) this.getModel().getValue("role" + i + "_f");
			if (roleValue != null) {
				filter = filter.and("role" + i, "=",
						Long.valueOf(roleValue.getLong("masterid")));
			}
		}

		// Orders archive results by organisation permission: with all orgs any approved, enabled
		// scheme counts; otherwise only schemes whose org entry or main org is permitted; with
		// neither, no rows.
		HasPermOrgResult hasPermOrgResult = PermissionHelper.getAllPermOrgs("ccm_credit_init",
				"0K6+MBJG6TZL");
		boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
		List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
		// 有全部组织权限，或存在授权组织时
		if (hasAllOrgPerm || !CollectionUtils.isEmpty(hasPermOrgs)) {

			// Only approved (status "C") and enabled schemes are taken, the same condition
			// doInitCheck checks again before initialising.
			QFilter schemeFilter = new QFilter("status", "=", "C")
					.and("enable", "=", "1");
			// 享有部分数据查询权限
			if (!hasAllOrgPerm) {
				// A scheme passes when any of its entry organisations or its main organisation is
				// one the user is permitted.
				QFilter orgFilter = new QFilter("orgentry.org", "in", hasPermOrgs)
						.or("mainorg", "in", hasPermOrgs);
				schemeFilter = schemeFilter.and(orgFilter);
			}
			List<Object> schemeIds = QueryServiceHelper.queryPrimaryKeys("ccm_scheme",
					schemeFilter.toArray(), "", -1);
			if (!CollectionUtils.isEmpty(schemeIds)) {
				filter.and("scheme", "in", schemeIds);
			} else {
				// The always-false condition makes the archive query return no rows when no scheme
				// passes the permission filter.
				filter.and(QFilter.of("1 != 1"));
			}
		} else {
			// Also always false: with no organisations permitted, the search returns no archives.
			filter.and(QFilter.of("1 != 1"));
		}

		String selector = this.getArchiveSelector();
		DynamicObjectCollection ccmArchives = QueryServiceHelper.query("ccm_archive", selector,
				filter.toArray());
		DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(ARCHIVEENTRY);
		// Previous rows are cleared first, so every search replaces the entry instead of adding to
		// it.
		entryEntity.clear();
		for (int i = 0; i < ccmArchives.size(); i++) {
			DynamicObject entry = entryEntity.addNew();
			// Values are copied by matching name, since getArchiveSelector gives each column an
			// alias equal to its entry field.
			for (String field : ARCHIVEENTRYFIELDS) {
				if (BASEDATAFIELDS.contains(field)) {
					entry.set(field + "_id", ccmArchives.get(i).get(field));
				} else {
					entry.set(field, ccmArchives.get(i).get(field));
				}
			}
		}

		// Fills the basedata objects for the "_id" values set above, in one call for all rows.
		BusinessDataServiceHelper.loadRefence(entryEntity.toArray(),
				this.getModel().getDataEntityType().getAllEntities().get(ARCHIVEENTRY));

		this.getView().updateView(ARCHIVEENTRY);
	}

	private String getArchiveSelector() {
		// Aliases must match ARCHIVEENTRYFIELDS; organisation scope, main organisation, currency
		// and single-currency control are read through the archive's scheme.
		StringBuilder selector = new StringBuilder(100);
		selector.append("id archiveid,");
		selector.append("dimension dimension,");
		selector.append("scheme.orgscope orgscope,");
		selector.append("scheme.mainorg mainorg,");
		selector.append("scheme,");
		selector.append("quotatype,");
		selector.append("role0,role1,role2,role3,");
		selector.append("scheme.currency currency,");
		selector.append("scheme.singlecurcontrol singlecurcontrol,");
		selector.append("quota,");
		selector.append("balance,");
		selector.append("initdate,");
		selector.append("recaldate");
		return selector.toString();
	}

	private String getReCalLogSelector() {
		// Reads from the log's billentry rows, with aliases matching RESULTENTRYFIELDS; dimension
		// comes first because buildResultEntry reads it from the first row.
		StringBuilder selector = new StringBuilder(100);
		selector.append("dimension,");
		selector.append("billentry.archiveid archiveid_r,");
		selector.append("billentry.role0 role0_r,");
		selector.append("billentry.role1 role1_r,");
		selector.append("billentry.role2 role2_r,");
		selector.append("billentry.role3 role3_r,");
		selector.append("billentry.scheme.orgscope orgscope_r,");
		selector.append("billentry.scheme.mainorg mainorg_r,");
		selector.append("billentry.scheme scheme_r,");
		selector.append("billentry.scheme.currency currency_r,");
		selector.append("billentry.scheme.singlecurcontrol singlecurcontrol_r,");
		selector.append("billentry.quota quota_r,");
		// The log's old and new balances become the before and after columns; the after column is
		// the one whose link opens the journal preview.
		selector.append("billentry.oldbalance balancebefore ,");
		selector.append("billentry.newbalance balanceafter ,");
		selector.append("billentry.initdate initdate_r,");
		selector.append("billentry.recaldate recaldate_r");
		return selector.toString();
	}

	/**
	 * 获取当前初始化任务的重算维度ID
	 * 
	 * @return
	 */
	private Long getReCalDimensionId() {
		// Looks up the user's "INIT" task the same way initForm does, then reads the dimension
		// from that task's log; null means no task or no log.
		long currUserId = RequestContext.get().getCurrUserId();
		QFilter qFilter = new QFilter("creator", "=", currUserId).and("tasktype", "=",
				"INIT");
		DynamicObject reCalTask = QueryServiceHelper.queryOne("ccm_recaltask", "id",
				qFilter.toArray());
		if (reCalTask != null) {
			long reCalTaskId = reCalTask.getLong("id");
			QFilter filter = new QFilter("taskid", "=", reCalTaskId);
			DynamicObject reCalLog = QueryServiceHelper.queryOne("ccm_recallog", "dimension",
					filter.toArray());
			if (reCalLog != null) {
				// The returned dimension is cached by initForm before the tab is chosen, so
				// getEntityType can retype the role fields.
				return reCalLog.getLong("dimension");
			}
		}
		return null;
	}
}
