/*
 * Shows a modal error window with a title label above the message and an Ok button below it.
 * Either the button or closing the window calls EndDialog, which releases the dialog and the frame
 * created for it.
 */
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class ErrorDialog extends Dialog implements ActionListener
{
	public static final long serialVersionUID = 1L;

	class Line extends Canvas
	{
		public static final long serialVersionUID = 1L;

		public void paint(Graphics g)
		{
		   g.drawLine(0,0,0,getSize().width);
		}
	}

	public void EndDialog()
	{
		this.setVisible(false);
		this.dispose();
		// Each dialog is built on its own new Frame, so the owner is disposed here too rather than
		// left behind.
		getOwner().dispose();
	}

	public ErrorDialog(String message)
	{
		// Create the dialog frame
		super(new Frame(), "Error", true);

		Panel p2 = new Panel(new FlowLayout());
		Panel p3 = new Panel(new GridLayout(0, 1));

		p3.add(new Label("BlueIris"));
		p3.add(new MultiLine(message));

		// A Dialog uses BorderLayout by default, so the text panel goes on top and the button
		// panel below.
		add("North", p3);

		Button button = new Button("Ok");
		p2.add(button);
		button.addActionListener(this);

		add("South", p2);

		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				EndDialog();
			}
		});

		// Sizes to content and shows it; being modal, this returns once the dialog is dismissed.
		pack();
		setResizable(false);
		setVisible(true);
	}

	public void actionPerformed(ActionEvent evt)
	{
		EndDialog();
	}
}
