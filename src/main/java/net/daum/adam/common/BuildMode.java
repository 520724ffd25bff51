package net.daum.adam.common;

/**
 * 프로젝트의 빌드 정보를 제공한다.
 */
public final class BuildMode {

    /**
     * Build levels. The mode field holds one of these values, but setMode accepts any int.
     */
    public static final int DEBUG = 0;
    public static final int RELEASE = 100;
    public static final int DISTRIBUTION = 200;

    /**
     * volatile is required for the double-checked locking in getInstance, so that other threads
     * never see a partly constructed instance.
     */
    private static volatile BuildMode instance = null;

    /**
     * Defaults to DISTRIBUTION until setMode is called.
     */
    private int mode = DISTRIBUTION;

    private BuildMode() {
        // private 생성자
    }

    public static BuildMode getInstance() {
        if (instance == null) {
            synchronized (BuildMode.class) {
                if (instance == null) {
                    instance = new BuildMode();
                }
            }
        }

        return instance;
    }

    /**
     * Debug 모드 여부를 리턴한다.
     *
     * @return Debug 모드이면 true, 아니면 false
     */
    public boolean isDebug() {
        return mode == DEBUG;
    }

    /**
     * Release 모드 여부를 리턴한다.
     *
     * @return Release 모드이면 true, 아니면 false
     */
    public boolean isRelease() {
        return mode == RELEASE;
    }

    /**
     * Distribution 모드 여부를 리턴한다.
     *
     * @return Distribution 모드이면 true, 아니면 false
     */
    public boolean isDistribution() {
        return mode == DISTRIBUTION;
    }

    /**
     * Distribution 모드가 아닌지 여부를 리턴한다.
     *
     * @return Distribution 모드이면 false, 아니면 true
     */
    public boolean isNotDistribution() {
        return !isDistribution();
    }

    /**
     * 현재의 Build 설정을 반환한다.
     *
     * @return Debug = 0, Release = 100, Distribution = 200
     */
    public int getMode() {
        return mode;
    }

    /**
     * 빌드 설정을 수정한다.
     *
     * @param mode Debug = 0, Release = 100, Distribution = 200
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("build settings (");
        // A mode outside the three constants produces "build settings (" with no closing label.
        if (isDebug()) {
            builder.append("Debug)");
        } else if (isRelease()) {
            builder.append("Release)");
        } else if (isDistribution()) {
            builder.append("Distribution)");
        }

        return builder.toString();
    }
}
