package jp.co.ixdadex.oss.ups.va.form;

import jp.co.ixdadex.oss.ups.va.util.DateUtils;
import lombok.Data;

/**
 * Defaults show all levels and start the filter one week back.
 */
@Data
public class FilterForm {

    // Information display
    private boolean info = true;

    // warning display
    private boolean warning = true;

    // Danger display
    private boolean danger = true;

    // Unknown display release
    private boolean unknown = true;

    // Filtered time From
    private String filterStartDateTime = DateUtils.getSystemDateTimeMinusOneWeek()
            .replace("/", "-")
            .replace(" ", "T")
            .substring(0, 16);

    // Filtered time To
    private String filterEndDateTime;

}
