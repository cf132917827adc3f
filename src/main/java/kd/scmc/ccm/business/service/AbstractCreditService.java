/*
 * Base for credit services that act on one operation over a batch of bills. The constructor stores
 * the bills, the operated entry ids and entry key, the operation key and the extra parameters in
 * public fields. Helpers convert check results to maps, read the bill number, log exceptions with
 * their stack, and turn a check or update exception into a failed result added to the caller's
 * list. Every helper reads only bills[0], so the array must not be empty.
 */
package kd.scmc.ccm.business.service;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.scmc.ccm.business.helper.MetaDataHelper;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.log.CreditLogCollectInfo;
import kd.scmc.ccm.common.util.MetadataUtils;

public abstract class AbstractCreditService implements ICreditService,AutoCloseable{
    // 单据数据包
    public DynamicObject[] bills;
    // 操作的行id集合
    public List<Long> operateEntryIds;
    // 操作的行标识
    public String operateEntryKey;
    // 操作编号
    public String opKey;
    // 其他参数
    public Map<String, Object> otherParams;

    public AbstractCreditService(DynamicObject[] bills, List<Long> operateEntryIds, String operateEntryKey, String opKey, Map<String, Object> otherParams){
        this.bills = bills;
        this.operateEntryIds = operateEntryIds;
        this.operateEntryKey = operateEntryKey;
        this.opKey = opKey;
        this.otherParams = otherParams;
    }

    /**
     * 转换检查结果
     * */
    public List<Map<String, Object>> convertResult(List<CheckResult> results){
        // fastjson converts the list to a JSONArray of JSONObject maps keyed by each result's bean
        // properties, and the raw cast lets it pass as a list of maps.
        return (List) JSON.toJSON(results);
    }

    /**
     * 采集业务单据编号，billno不存在则取$$
     */
    public String collectBizBillNo(){
        String entityKey = bills[0].getDataEntityType().getName();
        DynamicProperty billnoProperty = MetaDataHelper.getProperty(entityKey, "billno");
        // "$$" is kept when the first bill's entity has no billno property.
        String bizBillNo = "$$";
        if(billnoProperty != null){
            bizBillNo = bills[0].getString("billno");
        }
        return bizBillNo;
    }

    /**
     * 记录错误信息
     */
    public void collectExpLog(Exception exp){
        String mainExpMsg = exp.toString();
        // The stack frames are appended directly after the message as one bracketed,
        // comma-separated list, so the detailed text starts with the same words as the short one.
        String expMsg = mainExpMsg.concat(Arrays.toString(exp.getStackTrace()));
        CreditLogCollectInfo.writeExpCreditLog(mainExpMsg, expMsg);
    }

    /**
     * 检查异常时收集的结果信息
     */
    public void collectCheckExpResult(List<CheckResult> resultList, String mainExpMsg){
        String displayName = MetadataUtils.getOpDisplayName(this.bills[0].getDataEntityType().getName(), this.opKey);
        // The result is flagged false with level error, and the template puts the operation's
        // display name in %1$s and the exception message in %2$s.
        CheckResult result = new CheckResult(false, "error", String.format(
                ResManager.loadKDString("操作“%1$s”在调用信控检查时存在异常：%2$s",
                        "AbstractCreditService_0", "scmc-ccm", new Object[0]), displayName, mainExpMsg));
        result.setBillno(collectBizBillNo());
        resultList.add(result);
    }

    /**
     * 更新异常时收集的结果信息
     */
    public void collectUpdateExpResult(List<CheckResult> resultList, String mainExpMsg){
        String displayName = MetadataUtils.getOpDisplayName(this.bills[0].getDataEntityType().getName(), this.opKey);
        CheckResult result = new CheckResult(false, "error", String.format(
                ResManager.loadKDString("操作“%1$s”在调用信控更新时存在异常：%2$s",
                        "AbstractCreditService_1", "scmc-ccm", new Object[0]), displayName, mainExpMsg));
        result.setBillno(collectBizBillNo());
        resultList.add(result);
    }
}
