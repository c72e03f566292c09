/*
 * Gives the report columns to show for one request. It starts from a fixed default set and drops
 * any column whose isVisible is false.
 */
package me.ixsarix.jacra.faces.utils;

import static me.ixsarix.jacra.model.ReportColumn.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.ManagedBean;
import javax.enterprise.context.RequestScoped;
import javax.inject.Named;

import me.ixsarix.jacra.model.ReportColumn;

@Named @ManagedBean @RequestScoped
public class ReportColumnUtils {

	/**
	 * Stays null until first read, then is kept for the rest of the request.
	 */
	private List<ReportColumn> columnsSelected;
	
    public List<ReportColumn> getColumnsSelected() {
        if (columnsSelected == null) {
            columnsSelected = initialColumnsSet();
        }
        return removeInvisible(columnsSelected);
    }

    /**
     * Builds a new list on each call, so changes to the result never reach columnsSelected. The
     * source order is preserved.
     */
    protected List<ReportColumn> removeInvisible(List<ReportColumn> source) {
        return source.stream()
                .filter(ReportColumn::isVisible)
                .collect(Collectors.toCollection(() -> new ArrayList<>(source.size())));
    }
    
    /**
     * Arrays.asList returns a fixed-size list that keeps this display order.
     */
    private List<ReportColumn> initialColumnsSet() {
        return Arrays.asList(
                APP_VERSION_NAME,
                ANDROID_VERSION,
                PACKAGE_NAME,
                PHONE_MODEL,
                PHONE_BRAND,
                USER_APP_START_DATE,
                USER_CRASH_DATE,
                DEVICE_ID,
                AVAILABLE_MEM_SIZE,
                USER_EMAIL,
                LOG
        );
    }
	
}
