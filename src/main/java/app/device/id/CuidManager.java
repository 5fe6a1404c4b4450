/*
 * Loads, caches and saves one process-wide CUID info record. getCuidInfo fills a static cache
 * once, under a lock on the br class, by calling loadOrCreateInfo on the single manager. That
 * method looks in infoProvider, then in a libcuid.so file under the app files directory, then
 * through findInfo, and as a last resort builds a record with infoProvider.b(null). Every returned
 * record is queued through saveInfoAsync, where persistInfo writes it to infoProvider and
 * fileStore. The c() call at the start of a load is matched by one d() call, made either by the
 * save task or by the catch block.
 */
package app.device.id;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.mobstat.bl;
import com.baidu.mobstat.bq;
import com.baidu.mobstat.br;
import com.baidu.mobstat.bu;
import com.baidu.mobstat.bv;
import com.baidu.mobstat.bw;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 管理cuid的缓存、文件存储、sdk存储的控制器
 */
public final class CuidManager {
    public final Context context;
    public bw infoProvider;
    public bl memCache;
    public bv fileStore;
    /**
     * Core size 0 with an unbounded queue keeps at most one worker thread, so queued saves run one
     * at a time in submission order and never overlap.
     */
    public Executor executor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Static so that every caller shares one record; volatile so that the unlocked null check in
     * getCuidInfo sees a fully published value.
     */
    public static volatile bw.a_2 cachedInfo = null;

    public static volatile CuidManager instance;

    public CuidManager(Context context) {
        // Only the application context is kept, so the process-wide instance holds no Activity.
        this.context = context.getApplicationContext();
        this.memCache = new bl();
        this.infoProvider = new bw(
                this.context,
                new bq(this.context),
                memCache);
        this.fileStore = new bv(
                this.context,
                memCache);
    }

    public static CuidManager getInstance(Context context) {
        // Same monitor as getCuidInfo, so the nested call from inside getCuidInfo re-enters the
        // lock instead of blocking.
        synchronized (br.class) {
            if (instance == null) {
                instance = new CuidManager(context);
            }
            return instance;
        }
    }

    /**
     * 获取cuid数据接口
     * @param context Context
     * @return CUID info
     */
    public static bw.a_2 getCuidInfo(Context context) {
        // Double-checked: once the cache is set, later calls skip the lock entirely.
        if (cachedInfo == null){
            synchronized(br.class) {
                if (cachedInfo == null) {
                    cachedInfo = getInstance(context).loadOrCreateInfo();
                }
            }
        }
        CuidManager manager = getInstance(context);
        manager.warmUp();
        return cachedInfo;
    }

    /**
     * 查找cuid info
     * @return 找不到可能返回null
     */
    public final bw.a_2 findInfo(String cuidv3, String cuidv2) {
        bw.a_2 info;

        // 首先去provider中查找
        info = infoProvider.c(cuidv2);
        // Returns null when the provider finds nothing and the file store has either no entry for
        // cuidv3 or one whose a field equals cuidv2.
        if (info == null) {
            // provider中找不到，从文件中找
            br v2CuidInfo = fileStore.a(cuidv3);
            if (v2CuidInfo != null) {
                // TextUtils.equals treats two nulls as equal, so a null cuidv2 against a null file
                // value is not converted.
                if (!TextUtils.equals(cuidv2, v2CuidInfo.a)) {
                    // 文件中有，但是值不同，需要将文件值写入
                    info = infoProvider.a(v2CuidInfo);
                }
            }
        }
        return info;
    }

    /**
     * 同步加载/创建cuid info
     * @return bw.a 不会为null
     */
    public final bw.a_2 loadOrCreateInfo() {
        bw.a_2 info;

        // Called before any lookup; the matching d() comes from the queued save task, or from the
        // catch block if this method throws.
        infoProvider.c();
        try {
            info = infoProvider.a();
            if (info == null) {
                // sdk里没找到，看文件里有没有
                File file = new File(
                        context.getFilesDir(),
                        "libcuid.so");
                // The file is read only if it exists; a missing file leaves info null for the
                // later lookups.
                if (file.exists()) {
                    br v2Info =
                            br.b(bu.a(file));
                    if (v2Info != null) {
                        info = infoProvider.a(v2Info);
                    }
                }
            }

            // 判断是否检测数据一致性
            boolean needCheckId = (info != null && info.d() &&
                    !TextUtils.isEmpty(info.e()) && !TextUtils.equals(info.e(), bw.b()));
            // Runs only for a record whose d() is true and whose e() is non-empty and differs from
            // bw.b(). The record is then looked up again by its a() value, and the replacement
            // gets a(false) and the old record's k() before it is saved and returned, skipping the
            // generic lookups below.
            if (needCheckId) {
                // 根据ID再次查找
                bw.a_2 fixedInfo = findInfo(
                        null, info.a());
                // No match by id, so a fresh record from b(null) is used instead.
                if (fixedInfo == null) {
                    fixedInfo = infoProvider.b(null);
                }
                fixedInfo.a(false);
                fixedInfo.a(info.k());
                // 覆写一次数据
                saveInfoAsync(fixedInfo);
                info = fixedInfo;
                return info;
            }
            // Last lookup with no id, tried only when neither the provider nor the file produced a
            // record.
            if (info == null) {
                info = findInfo(
                        null,
                        null);
            }
            if (info == null) {
                // create temp one
                info = infoProvider.b(null);
            }
            // refresh all cuid info
            saveInfoAsync(info);

            return info;
        } catch (Throwable e) {
            // 只在出错时调用d()，正常情况下由CuidInfoSaveTask调用
            infoProvider.d();
            // Rethrows the original failure after d(), so the caller of getCuidInfo sees it and
            // the cache stays null for a later retry.
            throw e;
        }
    }

    /**
     * 异步存储cuid info
     * @param info info将会覆写当前存在的info
     */
    public final synchronized void saveInfoAsync(bw.a_2 info) {
        // Only queues the task; the write happens later on the executor's thread, after this
        // method has returned.
        executor.execute(new CuidInfoSaveTask(this, info));
    }

    /**
     * 不进行任何工作
     */
    public final void warmUp() {
        // empty
    }

    /**
     * 将数据同步存储到sdkcuid的sdk、文件中
     * @param info 需要存储的cuid info
     * @throws NullPointerException 异常，当info为空时抛出
     */
    public final void persistInfo(bw.a_2 info) {
        // Fails at once, before any store is touched, so a null never reaches the three writes
        // below.
        if (info == null) {
            throw new NullPointerException("cuidV270Info should not be null");
        }

        // Taken before the h() call below, so the file store receives the value read at this
        // point.
        br v2CuidInfo =
                info.i();

        // update sdk storage
        boolean wholeLosing = !info.d() || TextUtils.isEmpty(info.e());
        // When d() is false or e() is empty, h() is applied to the record before it is written.
        if (wholeLosing) {
            info.h();
        }
        // Write order is provider storage, then file, then memory cache; an exception in an
        // earlier step skips the later ones.
        infoProvider.a(
                info, true, false);

        // update file storage
        fileStore.a(v2CuidInfo);

        // update memory cache
        infoProvider.a(info);
    }

}
