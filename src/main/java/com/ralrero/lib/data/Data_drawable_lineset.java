/*
 * Keeps a list of line segments together with the width and height of the space they were drawn
 * in, and produces scaled copies that fit a target size. load and getClonedLineSet copy each line,
 * so the stored lines change only through the live list that getLineSet returns. write2file and
 * readFromFile store the set as two ints, width then height, followed by four floats per line, and
 * both report failures only through the log.
 */
package com.ralrero.lib.data;

import android.util.Log;

import com.ralrero.lib.DataTypeConvertHelper;
import com.ralrero.lib.Logger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Data_drawable_lineset
{
	private static final String m_className = "Data_drawable_lineset";

	public ArrayList<Data_line> m_lines;
	public int m_width, m_height;

	public Data_drawable_lineset()
	{
		init();
	}

	private void init()
	{
		m_lines = new ArrayList<Data_line>();
		m_width = -1;
		m_height = -1;
	}

	/**
	 * Replaces the current lines with copies of the given ones; a null list leaves the set empty
	 * but still records the width and height.
	 */
	public void load(ArrayList<Data_line> lineset, int width, int height)
	{
		if (m_lines.size() > 0)
		{
			m_lines.clear();
		}

		if (lineset != null)
		{
			for (int i = 0; i < lineset.size(); i++)
			{
				Data_line x = lineset.get(i);
				m_lines.add(new Data_line(x));
			}
		}

		m_width = width;
		m_height = height;
	}

	public int[] getDrawingDimension()
	{
		return new int[] { m_width, m_height };
	}

	/**
	 * Computes the fit factor for the target size, then scales a copy, leaving the stored lines
	 * unchanged.
	 */
	public ArrayList<Data_line> getClonedScaledLineSet(int w_target, int h_target)
	{
		// re-calculate scaleFactor for drawing
		float factor = getScaleFactor(w_target, h_target);

		return getClonedScaledLineSet(w_target, h_target, factor);
	}

	public ArrayList<Data_line> getClonedScaledLineSet(int w_target, int h_target, float factor)
	{
		ArrayList<Data_line> lineset = getClonedLineSet();

		// scaling
		for (int i = 0; i < lineset.size(); i++)
		{
			Data_line x = lineset.get(i);
			x.scale(factor);
		}

		return lineset;
	}

	public ArrayList<Data_line> getClonedLineSet()
	{
		ArrayList<Data_line> lineset = new ArrayList<Data_line>();
		for (int i = 0; i < m_lines.size(); i++)
		{
			Data_line x = m_lines.get(i);
			lineset.add(new Data_line(x));
		}
		return lineset;
	}

	/**
	 * Returns the internal list itself, so changes to it alter this object.
	 */
	public ArrayList<Data_line> getLineSet()
	{
		return m_lines;
	}

	/**
	 * Fits the width first, switches to the height if the scaled height would overflow, and
	 * finally keeps 95 percent. Example: stored 200x100 with target 400x150 gives 400/200 = 2; the
	 * scaled height 200 exceeds 150, so the factor becomes 150/100 = 1.5, and 1.5 * 0.95 = 1.425.
	 * If either target size is zero or negative, the factor is 1 * 0.95 = 0.95.
	 */
	public float getScaleFactor(int w, int h)
	{
		float factor = 1;
		if ((w > 0) && (h > 0))
		{
			// re-calculate scaleFactor for drawing
			factor = (float) w / m_width;

			int y = (int) (factor * m_height);

			if (y > h)
			{
				factor = (float) h / m_height;
			}
		}

		// leaving 5% to edge
		factor *= 0.95f;

		return factor;
	}

	public void write2file(String filename)
	{
		Logger.i(m_className, "write2file, filename: " + filename);

		File target = new File(filename);
		FileOutputStream fos = null;
		DataOutputStream output = null;
		// A failed pre-creation is only logged; opening the FileOutputStream below also creates
		// the file when it can.
		if (target.exists() == false)
		{
			try
			{
				target.createNewFile();
			}
			catch (IOException e)
			{
				Logger.w(m_className, "e: " + e.toString());
			}
		}
		try
		{
			// write width and height as int
			{
				DataTypeConvertHelper instDataTypeConvertHelper = DataTypeConvertHelper.getInstance();

				int[] dim = new int[] { m_width, m_height };
				// Width and height are converted first and written as the header that readFromFile
				// reads back as its first 8 bytes.
				byte[] bufDim = instDataTypeConvertHelper.intArray2ByteArray(dim);

				// write list of line
				float[] tmpDataLineset = new float[m_lines.size() * 4];
				// Lines are flattened four floats each, as startX, startY, stopX, stopY, so 3
				// lines give 12 floats.
				int count = 0;
				for (int i = 0; i < m_lines.size(); i++)
				{
					Data_line data = m_lines.get(i);

					tmpDataLineset[count++] = data.startX;
					tmpDataLineset[count++] = data.startY;

					tmpDataLineset[count++] = data.stopX;
					tmpDataLineset[count++] = data.stopY;
				}
				byte[] bufLineset = instDataTypeConvertHelper.floatArray2ByteArray(tmpDataLineset);

				// Both buffers are ready before the stream is opened; opening it empties any
				// existing file.
				fos = new FileOutputStream(target);
				output = new DataOutputStream(fos);

				output.write(bufDim);
				output.write(bufLineset);

				output.flush();
				output.close();
			}

			Log.d(m_className, filename + " END");

			target = null;
		}
		catch (FileNotFoundException e)
		{
			target = null;
			Logger.w(m_className, "e: " + e.toString());
		}
		catch (IOException e)
		{
			target = null;
			Logger.w(m_className, "e: " + e.toString());
		}
		finally
		{
			// A failed write leaves the stream open, so it is closed here.
			if (output != null)
			{
				try { output.close(); } catch (IOException e) { }
			}
		}
	}

	/**
	 * Returns null when the file is missing or any read fails, since the result is built only
	 * after both reads succeed.
	 */
	public static Data_drawable_lineset readFromFile(String filename)
	{
		Data_drawable_lineset dataDrawableLineSet = null;
		File target = new File(filename);

		if (target.exists() == true)
		{
			byte[] retData = null;

			FileInputStream fis = null;
			try
			{
				// read width and height with type int
				{
					byte[] dimData = new byte[8];
					// Everything after the 8 header bytes is line data; a file under 8 bytes makes
					// this size negative, which is caught below.
					retData = new byte[(int) target.length() - dimData.length];

					fis = new FileInputStream(target);
					fis.read(dimData);
					fis.read(retData);

					DataTypeConvertHelper instDataTypeConvertHelper = DataTypeConvertHelper.getInstance();
					int[] tmpDim = instDataTypeConvertHelper.byteArray2IntArray(dimData);

					// read list of line
					float[] tmpDataLineset = instDataTypeConvertHelper.byteArray2FloatArray(retData);

					dataDrawableLineSet = new Data_drawable_lineset();
					dataDrawableLineSet.m_width = tmpDim[0];
					dataDrawableLineSet.m_height = tmpDim[1];
					dataDrawableLineSet.m_lines = new ArrayList<Data_line>();

					int count = 0;
					// Each group of four floats becomes one line, in the same order write2file
					// used.
					for (int i = 0; i < tmpDataLineset.length; )
					{
						Data_line x = new Data_line();
						x.startX = tmpDataLineset[count++];
						x.startY = tmpDataLineset[count++];

						x.stopX = tmpDataLineset[count++];
						x.stopY = tmpDataLineset[count++];

						dataDrawableLineSet.m_lines.add(x);

						i += 4;
					}
				}
			}
			catch (FileNotFoundException e)
			{
				Logger.w(m_className, "e: " + e.toString());
			}
			catch (IOException e)
			{
				Logger.w(m_className, "e: " + e.toString());
			}
			catch (NegativeArraySizeException e)
			{
				// shorter than the 8 bytes of width and height
				Logger.w(m_className, "e: " + e.toString());
			}
			finally
			{
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException e)
					{
						Logger.w(m_className, "e: " + e.toString());
					}
				}
				fis = null;
			}

			target = null;
		}

		return dataDrawableLineSet;
	}
}
