package mip.core.logging;

/**
 * 로그 레벨
 */
public enum LogLevel {
    /**
     * 디버그 - 개발 중 상세 정보
     */
    DEBUG,

    /**
     * 일반 정보
     */
    INFO,

    /**
     * 경고 - 문제 가능성
     */
    WARN,

    /**
     * 오류 - 실패
     */
    ERROR
}
