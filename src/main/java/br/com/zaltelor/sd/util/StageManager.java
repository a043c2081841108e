package br.com.zaltelor.sd.util;

import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.springframework.stereotype.Component;

/**
 * Keeps the primary stage and shows the main window in it.
 */
@Component
public class StageManager {

	private Stage stage;

	public void init(final Stage stage) {
		this.stage = stage;
		this.stage.getIcons().add(new Image(StageManager.class.getResourceAsStream("/images/santacruz-icon.png")));
		this.stage.setScene(new Scene(new BorderPane(), 1024, 768));
		this.stage.show();
	}
}
