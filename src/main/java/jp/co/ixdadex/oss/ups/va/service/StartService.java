/*
 * Prepares and launches the two start-up procedures, one triggered by the controller and one by
 * the network card, each run on a separately created thread object. The controller path resets the
 * run-state flags in SharedInfo, marks the selected priority entries with start result 2, writes
 * the system start time to the CSV data, and then starts its thread. The NW card path only creates
 * and starts its thread. The two isAlive methods report on whatever object each field holds, and
 * each start puts a fresh bean into that field.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.util.ArrayList;
import java.util.List;

import jp.co.ixdadex.oss.ups.va.common.SharedInfo;
import jp.co.ixdadex.oss.ups.va.entity.PriorityInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.SystemInfoEntity;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.thread.StartByControllerThread;
import jp.co.ixdadex.oss.ups.va.thread.StartByNwCardThread;
import jp.co.ixdadex.oss.ups.va.util.DateUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.stereotype.Service;

/**
 * Start Service <br>
 * 起動対象を抽出し、起動処理スレッドを開始する。
 */
@Service
public class StartService {
    
    private static final CsvUtilService csvUtilService = CsvUtilService.getInstance();
    // SystemLoggerインスタンスの取得
    private static SystemLogger systemLogger = SystemLogger.getInstance(StartService.class);
    public static final String LOG_START = "start";
    public static final String LOG_END = "end";
    /**
     * Type codes from the priority CSV that decide which entries are taken for start-up; any code
     * not listed is skipped.
     */
    public static final String TYPE_CODE_VIRTUAL_MACHINE = "2";
    public static final String TYPE_CODE_MANAGING_SOFTWARE = "3";
    public static final String TYPE_CODE_SCRIPT = "6";
    public static final String TYPE_CODE_HA_VALID = "10";
    public static final String TYPE_CODE_DRS_VALID = "11";
    public static final String TYPE_CODE_PROTECTION_DOMAIN_VALID = "12";
    public static final String TYPE_CODE_NUTANIX_FILES_STARTUP = "14";
    @Autowired
    StartByControllerThread startByControllerThread;
    @Autowired
    StartByNwCardThread startByNwCardThread;
    @Autowired
    private AutowireCapableBeanFactory factory; 
    /** 
     * @param clazz Thread Class
     * @return Autowired method call Object
     */
   private <T> T createAutowiredObject(Class<T> clazz){
       // Each call creates a new bean with its dependencies injected instead of reusing the
       // autowired field, so every start works on a fresh object.
       @SuppressWarnings("unchecked")
    T t = (T)factory.createBean(clazz);
       return t;
   }  
    /**
     *  コントローラーからの起動処理を実施する。
     * 
     */
    public void startByController() {
        List<PriorityInfoEntity> priorityInfoList = new ArrayList<PriorityInfoEntity>();
        List<PriorityInfoEntity> priorityInfoListExtraction = new ArrayList<PriorityInfoEntity>();
        SystemInfoEntity systemInfoEntity = null;
        // methodのstart lOG出力
        String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);
        
        // Marks a test start-up as running and zeroes the other run counters before any CSV work,
        // so these flags are set even if the reads below fail.
        SharedInfo.setTestStartupRunning(true);
        SharedInfo.setTestStartupRunningInt(1);        
        SharedInfo.setShutdownRunningInt(0);
        SharedInfo.setTestShutdownRunningInt(0);
        SharedInfo.setStartupRunningInt(0);
        // 優先度情報を読み込む。
        try {
            // If reading fails the list stays empty and nothing is extracted, but processing still
            // goes on to the system info update and the thread start.
            priorityInfoList = this.csvUtilService.getPriorityInfo();
        } catch (Exception exception) {
            systemLogger.trace(exception.getMessage());
        }
        // 起動対象を抽出する
        for (PriorityInfoEntity priorityInfo : priorityInfoList) {            
            switch (priorityInfo.getTypeCode()) {
                // Virtual machines and scripts are taken only when they have a start order; the
                // other listed types are always taken.
                case StartService.TYPE_CODE_VIRTUAL_MACHINE:
                    if (!StringUtils.isEmpty(priorityInfo.getStartOrder())) {
                        priorityInfoListExtraction.add(priorityInfo);
                    }
                    break;    
                case StartService.TYPE_CODE_MANAGING_SOFTWARE:
                    priorityInfoListExtraction.add(priorityInfo);                    
                    break;
                case StartService.TYPE_CODE_SCRIPT:
                    if (!StringUtils.isEmpty(priorityInfo.getStartOrder())) {
                        priorityInfoListExtraction.add(priorityInfo);
                    }
                    break;
                case StartService.TYPE_CODE_HA_VALID:
                    priorityInfoListExtraction.add(priorityInfo);
                    break;
                case StartService.TYPE_CODE_DRS_VALID:
                    priorityInfoListExtraction.add(priorityInfo);
                    break;
                case StartService.TYPE_CODE_PROTECTION_DOMAIN_VALID:
                    priorityInfoListExtraction.add(priorityInfo);
                    break;
                case StartService.TYPE_CODE_NUTANIX_FILES_STARTUP:
                    priorityInfoListExtraction.add(priorityInfo);
                    break;
                default:
                    break;
            }                                    
        }
        for (PriorityInfoEntity priorityInfo : priorityInfoListExtraction) {     
            // Every extracted entry gets start result 2 before the thread starts, and only these
            // entries are passed to updatePriorityInfo.
            priorityInfo.setStartResult("2");
        }        
        
        try {
            this.csvUtilService.updatePriorityInfo(priorityInfoListExtraction);
        } catch (Exception exception) {
            systemLogger.trace(exception.getMessage());
        }
        // システム情報を読み込む。
        try {
            systemInfoEntity = csvUtilService.getSystemInfo();
        } catch (Exception exception) {
            systemLogger.trace(exception.getMessage());
        }
        // 起動日時を更新し、システム情報を書き出す
        try {
            // If getSystemInfo failed, systemInfoEntity is null and the NullPointerException here
            // is caught and logged, so the start time is not written but the thread still starts.
            systemInfoEntity.setStartDatetime(DateUtils.getSystemDateTime());
            csvUtilService.updateSystemInfo(systemInfoEntity); 
        } catch (Exception exception) {
            systemLogger.trace(exception.getMessage());
        }
        // Replaces the field, so isStartByControllerThreadAlive reports on this newest run.
        startByControllerThread = createAutowiredObject(StartByControllerThread.class);
        startByControllerThread.start();  
        // methodのend ログ出力
        systemLogger.debug(methodName, LOG_END);
    }
    
    /**
     * NWカードからの起動処理を実施する。
     * 
     */
    public void startByNWcard() {
        // methodのstart lOG出力
        String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);
        
        // No CSV or SharedInfo preparation happens on this path; the new object replaces the field
        // read by isStartByNwCardThreadAlive.
        startByNwCardThread =createAutowiredObject(StartByNwCardThread.class);
        startByNwCardThread.start();      
        
        // methodのend ログ出力
        systemLogger.debug(methodName, LOG_END);
    }
    
    /**
     * NWカード起動処理 running判断
     * 
     * @return true:実行中 false:実行終了
     */
    public boolean isStartByNwCardThreadAlive() {
       // Before startByNWcard has run, this asks the autowired instance, which this class has not
       // started.
       return  startByNwCardThread.isAlive();
    }   
    
    /**
     * コントローラー起動処理 running判断
     * 
     * @return true:実行中 false:実行終了
     */
    public boolean isStartByControllerThreadAlive() {
       return  startByControllerThread.isAlive();
    }  

}
