/*
 * Turns text into one column of labels, one label for each line split on '\n'.
 */
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Label;

public class MultiLine extends Container
{
	public MultiLine(String mline)
	{
		GridLayout gl = new GridLayout(0, 1);

		gl.setHgap(0);

		setLayout(gl);
		int newlinepos;
		String tline;

		do
		{
			newlinepos = mline.indexOf('\n');
			if (newlinepos == -1)
			{
				// An empty last part adds no label, so "a\n" gives one label and an empty string
				// none.
				if (mline.length() > 0)
					AddLine(mline);
				break;
			}
			tline = mline.substring(0, newlinepos);
			AddLine(tline);
			mline = mline.substring(newlinepos + 1);
		}
		while (true);
	}

	public void AddLine(String l)
	{
		add(new Label(l));
	}

}
