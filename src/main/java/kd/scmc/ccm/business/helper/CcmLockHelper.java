/*
 * Wraps distributed locks in three steps: create one lock per key, acquire them in list order with
 * a timeout, and release them. tryDLocks either returns true with every lock held, or releases the
 * list and throws KDBizException. Callers therefore unlock it themselves only after a successful
 * acquire.
 */
package kd.scmc.ccm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;

public class CcmLockHelper {

    /**
     * 创建锁
     * @param keys 锁的key
     * @param isReentrant 是否可重入
     * @return 创建锁列表
     */
    public static List<DLock> createDLocks(Set<String> keys, boolean isReentrant) {
        // Returns null rather than an empty list, and the other two methods treat null as nothing
        // to do.
        if (keys == null || keys.size() == 0) {
            return null;
        }
        int size = keys.size();
        List<DLock> dLocks = new ArrayList<>(size);
        for (String key : keys) {
            DLock dLock = isReentrant ? DLock.createReentrant(key) : DLock.create(key);
            dLocks.add(dLock);
        }
        return dLocks;
    }

    /**
     * 分布式抢锁，超时直接抛异常
     * @param dLocks 分布式锁
     * @param timeoutMillis 等待抢锁的超时时间 毫秒
     * @return 是否成功抢到锁
     */
    public static boolean tryDLocks(List<DLock> dLocks, Long timeoutMillis) {
        boolean isSuccess = true ;
        if (dLocks == null || dLocks.size() == 0) {
            return isSuccess ;
        }
        long time;
        if(timeoutMillis == null){
            // The timeout applies to each lock separately and defaults to 30 seconds, so three
            // locks can wait up to 90 seconds in total.
            time = 30 * 1000L;
        }else{
            time = timeoutMillis;
        }
        try{
            for (DLock dLock : dLocks) {
                if(!dLock.tryLock(time)){
                    // Stops at the first lock not acquired in time, and an exception from tryLock
                    // is handled the same way.
                    isSuccess = false ;
                    break ;
                }
            }
        }catch(Exception e){
            isSuccess = false ;
        }
        if(!isSuccess){
            // Releases every lock in the list before throwing, so none stays held after a failure.
            unDLocks(dLocks);
            String erromsg = String.format(ResManager.loadKDString("获取分布式锁超时，请稍后重试。", "LockHelper_0", "mpscmm-msbd-common"));
            throw new KDBizException(erromsg);
        }
        return isSuccess ;
    }

    /**
     * 分布式解锁
     * @param dLocks 分布式锁
     */
    public static void unDLocks(List<DLock> dLocks) {
        if (dLocks == null || dLocks.size() == 0) {
            return;
        }
        for (DLock dLock : dLocks) {
            dLock.unlock();
        }
    }
}
