/*
 * A text field inside an HBox with an optional country-code button in front of it. setViewMode
 * switches the view: PHONE shows the button, PASSWORD swaps in a masked field, and every real
 * change fires ViewChangedEvent. With autoPhone set, a listener on the field's text calls
 * setViewMode on every edit. The two handler properties register their handlers for the pane's
 * custom event types.
 */
package com.lorvezo.vpn.ui.base;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Input field with three views: INPUT (plain text), PHONE (a country-code button before the
 * number; a click raises TelCodeActionEvent) and PASSWORD. With autoPhone an account field turns
 * to PHONE while its text looks like a phone number and back to INPUT otherwise, raising
 * ViewChangedEvent.
 */
public class FieldPane extends HBox {

    /**
     * managed is bound to visible, so the hidden button takes up no space in the row.
     */
    private final Button telButton = new Button();
    /**
     * Replaced when the view becomes PASSWORD, so any listener added to the old field does not
     * move over to the new one.
     */
    private TextField input = new TextField();
    private View view = View.INPUT;
    private boolean autoPhone;
    /**
     * telCode is shown on the button; isoCode is only stored here.
     */
    private String telCode, isoCode;

    /**
     * Setting the property registers the handler for its event type; setting null removes it.
     */
    private final ObjectProperty<EventHandler<TelCodeActionEvent>> onTelCodeAction = new SimpleObjectProperty<>() {
        @Override
        protected void invalidated() {
            setEventHandler(TelCodeActionEvent.TEL_CODE_ACTION, get());
        }
    };

    private final ObjectProperty<EventHandler<ViewChangedEvent>> onViewChanged = new SimpleObjectProperty<>() {
        @Override
        protected void invalidated() {
            setEventHandler(ViewChangedEvent.VIEW_CHANGED, get());
        }
    };

    public FieldPane() {
        getStyleClass().add("field-pane");
        setAlignment(Pos.CENTER_LEFT);
        telButton.getStyleClass().add("tel-button");
        telButton.managedProperty().bind(telButton.visibleProperty());
        telButton.setVisible(false);
        telButton.setOnAction(e -> fireEvent(new TelCodeActionEvent(this)));
        // Starts the button with the "+" label until a code is set.
        setTelCode(null);
        getChildren().add(telButton);
        // On this first call field is the same object as input, so the prompt copy and the removal
        // have no effect before the field is added.
        setInput(input);
    }

    @Override
    public String getUserAgentStylesheet() {
        return FieldPane.class.getResource("/resources/css/base.css").toExternalForm();
    }

    private void setInput(TextField field) {
        // Only the prompt carries over to the new field; any typed text is lost when the field is
        // swapped.
        field.setPromptText(input.getPromptText());
        getChildren().remove(input);
        input = field;
        HBox.setHgrow(input, Priority.ALWAYS);
        input.textProperty().addListener((o, old, text) -> {
            if (autoPhone) {
                // The pattern needs an optional "+", a digit, then only digits, spaces or hyphens:
                // "+1 555-0100" gives PHONE, while "a1" or an empty text gives INPUT.
                setViewMode(text != null && text.matches("\\+?[0-9][0-9 -]*") ? View.PHONE : View.INPUT);
            }
        });
        getChildren().add(input);
    }

    public String getText() {
        return input.getText();
    }

    public String getPromptText() {
        return input.getPromptText();
    }

    public void setPromptText(String value) {
        input.setPromptText(value);
    }

    public View getViewMode() {
        return view;
    }

    public void setViewMode(View value) {
        // Setting the current view again fires no event.
        if (value == view) {
            return;
        }
        // Leaving PASSWORD does not swap the field back, so the masked field stays in place.
        if (value == View.PASSWORD) {
            setInput(new PasswordField());
        }
        view = value;
        telButton.setVisible(value == View.PHONE);
        fireEvent(new ViewChangedEvent(this, value));
    }

    public boolean isAutoPhone() {
        return autoPhone;
    }

    public void setAutoPhone(boolean value) {
        autoPhone = value;
    }

    public String getTelCode() {
        return telCode;
    }

    public void setTelCode(String value) {
        telCode = value;
        // For example, "+1" shows as "+1 ▾".
        telButton.setText((value == null ? "+" : value) + " \u25BE");
    }

    public String getIsoCode() {
        return isoCode;
    }

    public void setIsoCode(String value) {
        isoCode = value;
    }

    public EventHandler<TelCodeActionEvent> getOnTelCodeAction() {
        return onTelCodeAction.get();
    }

    public void setOnTelCodeAction(EventHandler<TelCodeActionEvent> value) {
        onTelCodeAction.set(value);
    }

    public EventHandler<ViewChangedEvent> getOnViewChanged() {
        return onViewChanged.get();
    }

    public void setOnViewChanged(EventHandler<ViewChangedEvent> value) {
        onViewChanged.set(value);
    }

    public enum View {
        INPUT, PHONE, PASSWORD
    }

    public static class TelCodeActionEvent extends Event {
        /**
         * Each custom event type is a direct subtype of Event.ANY.
         */
        public static final EventType<TelCodeActionEvent> TEL_CODE_ACTION = new EventType<>(Event.ANY, "TEL_CODE_ACTION");

        public TelCodeActionEvent(FieldPane source) {
            super(source, source, TEL_CODE_ACTION);
        }
    }

    public static class ViewChangedEvent extends Event {
        public static final EventType<ViewChangedEvent> VIEW_CHANGED = new EventType<>(Event.ANY, "VIEW_CHANGED");
        private final View view;

        /**
         * The new view travels with the event, so a handler does not have to query the pane.
         */
        public ViewChangedEvent(FieldPane source, View view) {
            super(source, source, VIEW_CHANGED);
            this.view = view;
        }

        public View getView() {
            return view;
        }
    }
}
