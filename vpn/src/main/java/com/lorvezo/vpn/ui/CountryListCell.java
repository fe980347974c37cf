/*
 * Supplies a cell factory for a list of countries, where each cell shows a flag image, the phone
 * code and a name. call creates a new CountryCell each time the ListView asks for a cell, and the
 * ListView's updateItem calls then fill that cell.
 */
package com.lorvezo.vpn.ui;

import com.lorvezo.vpn.entity.CountryCode;
import com.lorvezo.vpn.utils.StringUtil;

import java.net.URL;
import java.util.logging.Logger;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Callback;

public class CountryListCell implements Callback<ListView<CountryCode>, ListCell<CountryCode>> {
    private static class CountryCell extends ListCell<CountryCode> {
        private static final String flagDir = "/resources/image/flag/";
        /**
         * Fallback flag used when a country's own image cannot be loaded.
         */
        private static final String defaultFlag = flagDir + "NULL.png";
        private Logger log = Logger.getLogger(this.getClass().getName());

        /**
         * One ImageView per cell, reused across updates.
         */
        private ImageView imageView = new ImageView();

        private Image getDefaultFlag() {
            try {
                // A missing resource gives a null URL, and the exception is caught so that null is
                // returned.
                URL url = this.getClass().getResource(defaultFlag);
                return new Image(url.toString());
            } catch (Exception e) {
                log.warning(e.getMessage());
                return null;
            }
        }

        @Override
        protected void updateItem(CountryCode countryCode, boolean empty) {
            super.updateItem(countryCode, empty);

            // Empty cells clear both text and graphic so reused cells show nothing.
            if (empty) {
                setText(null);
                setGraphic(null);
                return;
            }

            String isoCode = countryCode.isoCode;
            String telCode = countryCode.telCode;
            String name = countryCode.locName;

            // An empty ISO code uses the rainbow image instead.
            if (StringUtil.isEmpty(isoCode)) {
                isoCode = "rainbow";
            }
            // The local name falls back to the English name.
            if (StringUtil.isEmpty(name)) {
                name = countryCode.english;
            }

            Image image;
            try {
                String flagPath = flagDir + isoCode + ".png";
                URL url = this.getClass().getResource(flagPath);
                image = new Image(url.toString());
            } catch (Exception e) {
                image = getDefaultFlag();
                log.warning(e.getMessage());
            }

            // If the default flag also fails, the graphic is not changed.
            if (image != null) {
                imageView.setImage(image);
                setGraphic(imageView);
            }
            // The phone code is padded to six characters then tabbed; for example, "+44" becomes
            // "+44   " plus a tab, followed by the name.
            setText(String.format("%-6s\t", telCode) + name);
        }
    }

    @Override
    public ListCell<CountryCode> call(ListView<CountryCode> param) {
        return new CountryCell();
    }
}
