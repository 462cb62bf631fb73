/*
 * Reads a kind byte and a value byte from a stream and applies them to a Property, raising its
 * level for kind 0 and reducing it for any other kind.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class StepEffect
{
	public byte kind;
	public byte value;
	
	public StepEffect(DataInputStream input)
	{
		this.load(input);
	}
	private void load(DataInputStream input)
	{
		try
		{
			this.kind = input.readByte();
			this.value = input.readByte();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	public final void applyTo(Property property)
	{
		if (this.kind == 0) // rise
		{
			property.raiseLevel(this.value);
		}
		else // 1 for reduce
		{
			property.reduceLevel(this.value);
		}
	}
}
