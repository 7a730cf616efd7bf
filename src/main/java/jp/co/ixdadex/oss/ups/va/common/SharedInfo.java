/*
 * Holds process-wide state for the stop and start runs in static fields, so any thread can read or
 * change it without passing an object around. Each run kind has a running flag and a step number,
 * and the setters write them independently, so callers must keep the two consistent. The boolean
 * and int fields are volatile so that a write from one thread is seen by the others, while the VM
 * counter is guarded by the class lock instead.
 */
package jp.co.ixdadex.oss.ups.va.common;

import jp.co.ixdadex.oss.ups.va.enums.EnumStopStartStatus;

/**
 * 停止・起動処理の実行状態をスレッド間で共有する.
 * <p>
 * 実行ステップ(xxxRunningInt)は 0=未実行, 1=ノード情報更新中, 2=処理中, 3=処理終了.
 */
public class SharedInfo {

	/** 停止処理(電源異常)実行中 */
	private static volatile boolean shutdownRunning = false;
	/** 起動処理(電源復旧)実行中 */
	private static volatile boolean startupRunning = false;
	/** 停止テスト実行中 */
	private static volatile boolean testShutdownRunning = false;
	/** 起動テスト実行中 */
	private static volatile boolean testStartupRunning = false;

	/** 停止処理ステップ */
	private static volatile int shutdownRunningInt = 0;
	/** 起動処理ステップ */
	private static volatile int startupRunningInt = 0;
	/** 停止テストステップ */
	private static volatile int testShutdownRunningInt = 0;
	/** 起動テストステップ */
	private static volatile int testStartupRunningInt = 0;

	/** 異常終了フラグ(処理中に失敗があった) */
	private static volatile boolean abnormalEndFlag = false;
	/** スレッド終了フラグ(実行中の起動・停止スレッドに中断を求める) */
	private static volatile boolean threadKillFlag = false;

	/** 起動処理を終えたVMの数 */
	private static int startupVMCount = 0;

	/**
	 * The private constructor leaves only the static members in use.
	 */
	private SharedInfo() {
	}

	/**
	 * 停止・起動処理(テストを含む)のいずれかが実行中か.
	 *
	 * @return true:実行中
	 */
	public static boolean isRunning() {
		// This is true when any of the four flags is set; the step numbers are not consulted.
		return shutdownRunning || startupRunning || testShutdownRunning || testStartupRunning;
	}

	/**
	 * 実行中の処理の種類を返す.
	 * 停止処理は起動処理・テストを中断して始まるため、停止を最優先とする.
	 *
	 * @return 停止起動状態(何も実行していない場合はNOTHING)
	 */
	public static EnumStopStartStatus getStopStartStatus() {
		// The flags are checked in the fixed order STOP, START, STOPTEST, STARTTEST, so if both
		// the shutdown and startup flags are set the result is STOP.
		if (shutdownRunning) {
			return EnumStopStartStatus.STOP;
		}
		if (startupRunning) {
			return EnumStopStartStatus.START;
		}
		if (testShutdownRunning) {
			return EnumStopStartStatus.STOPTEST;
		}
		if (testStartupRunning) {
			return EnumStopStartStatus.STARTTEST;
		}
		return EnumStopStartStatus.NOTHING;
	}

	public static boolean isShutdownRunning() {
		return shutdownRunning;
	}

	public static void setShutdownRunning(boolean shutdownRunning) {
		SharedInfo.shutdownRunning = shutdownRunning;
	}

	public static boolean isStartupRunning() {
		return startupRunning;
	}

	public static void setStartupRunning(boolean startupRunning) {
		SharedInfo.startupRunning = startupRunning;
	}

	public static boolean isTestShutdownRunning() {
		return testShutdownRunning;
	}

	public static void setTestShutdownRunning(boolean testShutdownRunning) {
		SharedInfo.testShutdownRunning = testShutdownRunning;
	}

	public static boolean isTestStartupRunning() {
		return testStartupRunning;
	}

	public static void setTestStartupRunning(boolean testStartupRunning) {
		SharedInfo.testStartupRunning = testStartupRunning;
	}

	public static int getShutdownRunningInt() {
		return shutdownRunningInt;
	}

	public static void setShutdownRunningInt(int shutdownRunningInt) {
		SharedInfo.shutdownRunningInt = shutdownRunningInt;
	}

	public static int getStartupRunningInt() {
		return startupRunningInt;
	}

	public static void setStartupRunningInt(int startupRunningInt) {
		SharedInfo.startupRunningInt = startupRunningInt;
	}

	public static int getTestShutdownRunningInt() {
		return testShutdownRunningInt;
	}

	public static void setTestShutdownRunningInt(int testShutdownRunningInt) {
		SharedInfo.testShutdownRunningInt = testShutdownRunningInt;
	}

	public static int getTestStartupRunningInt() {
		return testStartupRunningInt;
	}

	public static void setTestStartupRunningInt(int testStartupRunningInt) {
		SharedInfo.testStartupRunningInt = testStartupRunningInt;
	}

	public static boolean isAbnormalEndFlag() {
		return abnormalEndFlag;
	}

	public static void setAbnormalEndFlag(boolean abnormalEndFlag) {
		SharedInfo.abnormalEndFlag = abnormalEndFlag;
	}

	public static boolean isThreadKillFlag() {
		return threadKillFlag;
	}

	/**
	 * This only stores the value; nothing here interrupts or signals a thread.
	 */
	public static void setThreadKillFlag(boolean threadKillFlag) {
		SharedInfo.threadKillFlag = threadKillFlag;
	}

	/**
	 * startupVMCount is not volatile, so every access goes through synchronized methods that share
	 * the class lock with countStartupVMCount.
	 */
	public static synchronized int getStartupVMCount() {
		return startupVMCount;
	}

	public static synchronized void setStartupVMCount(int startupVMCount) {
		SharedInfo.startupVMCount = startupVMCount;
	}

	/**
	 * 起動処理を終えたVMの数を1つ増やす(VMごとの起動スレッドから呼ばれる).
	 */
	public static synchronized void countStartupVMCount() {
		// ++ is a read, an add and a write; because the method is synchronized, concurrent calls
		// lose no increments, e.g. three threads calling once each always add 3.
		startupVMCount++;
	}
}
