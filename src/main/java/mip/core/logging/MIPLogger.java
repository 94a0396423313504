package mip.core.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MIP 로거
 * 
 * 플러그인 로거를 감싸고 로그 레벨별로 기록합니다.
 * DEBUG 로그는 디버그 모드가 켜져 있을 때만 출력됩니다.
 */
public final class MIPLogger {

    private final Logger logger;
    private volatile boolean debugEnabled;

    public MIPLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * 디버그 모드를 설정합니다.
     * 
     * @param debugEnabled true면 DEBUG 로그를 출력
     */
    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    /**
     * 디버그 메시지 (디버그 모드에서만 출력)
     */
    public void debug(String message) {
        log(LogLevel.DEBUG, message, null);
    }

    /**
     * 정보 메시지
     */
    public void info(String message) {
        log(LogLevel.INFO, message, null);
    }

    /**
     * 경고 메시지
     */
    public void warn(String message) {
        log(LogLevel.WARN, message, null);
    }

    /**
     * 오류 메시지
     */
    public void error(String message) {
        log(LogLevel.ERROR, message, null);
    }

    /**
     * 오류 메시지와 예외
     */
    public void error(String message, Throwable throwable) {
        log(LogLevel.ERROR, message, throwable);
    }

    private void log(LogLevel level, String message, Throwable throwable) {
        switch (level) {
            case DEBUG:
                if (debugEnabled) {
                    logger.log(Level.INFO, "[DEBUG] " + message);
                }
                break;
            case INFO:
                logger.log(Level.INFO, message);
                break;
            case WARN:
                logger.log(Level.WARNING, message);
                break;
            case ERROR:
                logger.log(Level.SEVERE, message, throwable);
                break;
        }
    }
}
