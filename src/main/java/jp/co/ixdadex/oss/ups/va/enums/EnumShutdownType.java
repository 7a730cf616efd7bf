package jp.co.ixdadex.oss.ups.va.enums;

import java.util.Arrays;

/**
 * ● 自動停止 システムスケジュール項目
 * 機能：自動停止の種類を管理
 */
public enum EnumShutdownType {
    //無効
    DISABLED(0),
    //週間
    WEEKLY(1),
    //特定日
    SPECIALSCHEDULE(2),
    //週間（停止パターン）
    WEEKLYOFF(3),
    //特定日（停止パターン）
    SPECIALSCHEDULEOFF(4);

    //ID
    private int id;

    // コンストラクタ
    private EnumShutdownType(int id) {
        // Ids are 0 to 4 and must stay unique, because getById returns the first match.
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * the value deriving the enum from the id belonging to the enum of before
     * @param id is The value of the id where we want to get the enum
     *
     * @return enum when the argument does not correspond to null
     */
    public static EnumShutdownType getById(int id) {
        // Linear scan over five constants; an id outside 0 to 4 yields null rather than an
        // exception.
        return Arrays.stream(values())
                .filter(data -> {
                    return data.getId() == id;
                })
                .findFirst()
                .orElse(null);
    }
}
