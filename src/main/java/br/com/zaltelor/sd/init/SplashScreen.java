/*
 * Shows a borderless, transparent, always-on-top JavaFX window with a status label, a splash
 * image, and a progress bar with a "done/total" label. Call initProgresso first, then
 * atualizarProgresso once per item, then finalizarProgresso, all on the JavaFX thread. The nested
 * Progresso keeps the step fraction and the counter between those calls, and a fresh one replaces
 * it after each run.
 */
package br.com.zaltelor.sd.init;

import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class SplashScreen extends Stage {

	private Label labelStatus = new Label();
	private Label labelProgresso = new Label();
	private ProgressBar progressBar = new ProgressBar();
	/**
	 * Replaced with a new instance by finalizarProgresso.
	 */
	private Progresso progresso = new Progresso();

	public SplashScreen() { 
		labelProgresso.setFont(Font.font(10));
		labelStatus.setFont(Font.font(12));
		DropShadow dropShadow = new DropShadow();
		dropShadow.setOffsetY(3.0);
		dropShadow.setOffsetX(3.0);
		dropShadow.setColor(Color.GRAY);

		VBox vBox = new VBox();
		vBox.setAlignment(Pos.CENTER);
		vBox.setEffect(dropShadow);
		vBox.setStyle("-fx-background-color: #FFFFFF; -fx-padding: 20; -fx-background-radius: 10;");

		HBox hBoxProresso = new HBox();
		hBoxProresso.setSpacing(10);
		hBoxProresso.setAlignment(Pos.CENTER);
		progressBar.setPrefWidth(330);
		
		hBoxProresso.getChildren().addAll(progressBar, labelProgresso);

		vBox.getChildren().add(labelStatus);
		// The image is loaded from the classpath.
		vBox.getChildren().add(new ImageView("/images/splash.bmp"));
		vBox.getChildren().add(hBoxProresso);
		StackPane holder = new StackPane(vBox);
		holder.setEffect(dropShadow);
		holder.setStyle("-fx-background-color: rgba(0, 0, 0, 0.0); -fx-padding: 20;");
		holder.setMaxSize(450, 200);
		holder.setMinSize(450, 200);
		Scene theScene = new Scene(holder);
		theScene.setFill(Color.TRANSPARENT);
		initStyle(StageStyle.TRANSPARENT);
		setAlwaysOnTop(true);
		setScene(theScene);
		getIcons().add(new Image(SplashScreen.class.getResourceAsStream("/images/santacruz-icon.png")));
	}

	public void setStatus(String status) {
		this.labelStatus.setText(status);
	}

	public void initProgresso(Integer totalItens) {
		this.progresso.setTotalIntens(totalItens);
		this.progressBar.setProgress(0);
	}
	
	/**
	 * Adds a fixed fraction instead of computing counter/total, so with 3 items the floating-point
	 * sum may not reach exactly 1.0. Requires initProgresso first, since the fraction is null
	 * until then.
	 */
	public void atualizarProgresso() {
		this.progressBar.setProgress(this.progressBar.getProgress() + this.progresso.getFracao());
		this.labelProgresso.setText(MessageFormat.format("{0}/{1}", this.progresso.getContador().incrementAndGet(), this.progresso.getTotalItens()));
	}

	public void finalizarProgresso() {
		// A value of -1.0 switches the bar to indeterminate mode.
		this.progressBar.setProgress(-1.0);
		this.labelProgresso.setText("");
		this.progresso = new Progresso();
	}

	
	static class Progresso {
		private Double fracao;
		private Integer totalItens;
		private AtomicInteger contador = new AtomicInteger(0);
		
		public void setTotalIntens(final Integer totalItens) {
			this.totalItens = totalItens;
			// A total of zero would give Infinity; verificaDependencias calls this only with at
			// least one item.
			this.fracao = 1D / this.totalItens;
			this.contador = new AtomicInteger(0);
		}

		public Double getFracao() {
			return fracao;
		}
	
		public Integer getTotalItens() {
			return totalItens;
		}

		public AtomicInteger getContador() {
			return contador;
		}
	}
	
 }
