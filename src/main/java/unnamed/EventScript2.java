/*
 * Parses a byte-counted list of typed actions from a stream into a Vector, then runs them in
 * order. Apart from type 12, readAction only picks the class, and each action's constructor
 * consumes its own body, so the stream stays aligned only if every constructor reads exactly its
 * own fields. executeAll dispatches each element by its runtime class, and plain strings act as
 * control words that can end the run early. isSet and isAtLeast are condition checks on
 * MainCanvas.mapData and spriteData where a negative index means no condition.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class EventScript2
{
    public Vector actions;
    
    public EventScript2(DataInputStream in)
    {
        actions = new Vector();
        load(in);
    }

    private void load(DataInputStream in)
    {
        try {
            // The count is a signed byte, so a stored value above 127 reads as negative and the
            // loop adds nothing.
            byte count = in.readByte();
            for(int i = 0; i < count; i++)
            {
                readAction(actions, in, in.readByte());
            }

        }
        catch(IOException e)
        {
            // A read failure midway leaves the actions parsed so far in the Vector.
            e.printStackTrace();
        }
    }

    /**
     * Maps a type byte to the action class that parses its own body from the stream. Type 12 is a
     * control word, read as a string; anything above 14 is ignored.
     */
    public static void readAction(Vector list, DataInputStream in, byte type)
    {
        // Cases are not in numeric order; a type with no case, such as 0 or 15, adds nothing and
        // reads no body bytes.
        switch(type)
        {
        default:
            break;

        case 1:
            list.addElement(new DialogBox(in));
            break;

        case 6:
            list.addElement(new SpriteAction(in));
            break;

        case 2:
            list.addElement(new TimerAction(in));
            break;

        case 3:
            list.addElement(new EventScript(in));
            break;

        case 4:
            list.addElement(new FlagAction(in));
            break;

        case 5:
            list.addElement(new ValueSetter(in));
            break;

        case 9:
            list.addElement(new ActionList(in));
            break;

        case 10:
            list.addElement(new MapObject(in));
            break;

        case 11:
            list.addElement(new EffectAction(in));
            break;

        case 12:
            try {
                list.addElement(in.readUTF());
            } catch(IOException e) {
                e.printStackTrace();
            }
            break;

        case 13:
            list.addElement(new ShakeAction(in));
            break;

        case 14:
            list.addElement(new ObjectActivator(in));
            break;

        case 7:
            list.addElement(new MapEvent(in));
            break;

        case 8:
            list.addElement(new CameraAction(in));
            break;
        }
    }

    /**
     * A negative id returns true without touching mapData; otherwise a flag counts as set at 1 or
     * more, matching the 1 that FlagAction stores for true.
     */
    public static boolean isSet(int flagId)
    {
        if(flagId >= 0)
            return MainCanvas.mapData[flagId] >= 1;
        else
            return true;
    }

    /**
     * Same pattern on spriteData: index 3 with spriteData[3] = 5 passes for min 5 and fails for
     * min 6, while index -1 always passes.
     */
    public static boolean isAtLeast(int index, int min)
    {
        if(index >= 0)
            return MainCanvas.spriteData[index] >= min;
        else
            return true;
    }

    public final void execute()
    {
        executeAll(actions);
    }

    public static void executeAll(Vector actions)
    {
        for(int i = 0; i < actions.size(); i++)
        {
            Object action = actions.elementAt(i);
            // DialogBox is the if branch, so it needs no continue to reach the next element.
            if(action instanceof DialogBox)
            {
                ((DialogBox)action).showText();
            } else
            {
                if(action instanceof TimerAction)
                {
                    ((TimerAction)action).execute();
                    continue;
                }
                if(action instanceof EventScript)
                {
                    ((EventScript)action).apply();
                    continue;
                }
                if(action instanceof FlagAction)
                {
                    ((FlagAction)action).apply();
                    continue;
                }
                if(action instanceof ValueSetter)
                {
                    ((ValueSetter)action).apply();
                    continue;
                }
                if(action instanceof SpriteAction)
                {
                    ((SpriteAction)action).apply();
                    continue;
                }
                if(action instanceof MapEvent)
                {
                    ((MapEvent)action).activate();
                    continue;
                }
                if(action instanceof CameraAction)
                {
                    ((CameraAction)action).apply();
                    continue;
                }
                if(action instanceof ActionList)
                {
                    ((ActionList)action).run();
                    continue;
                }
                if(action instanceof MapObject)
                {
                    ((MapObject)action).draw();
                    continue;
                }
                if(action instanceof EffectAction)
                {
                    ((EffectAction)action).apply();
                    continue;
                }
                if(action instanceof ShakeAction)
                {
                    ((ShakeAction)action).apply();
                    continue;
                }
                if(action instanceof ObjectActivator)
                {
                    ((ObjectActivator)action).activate();
                    continue;
                }
                // Elements of any class not matched above are skipped.
                if(!(action instanceof String))
                    continue;
                String str = (String)action;

                // "overbattle" ends the run, leaving later actions unexecuted; "PASSALL" fills the
                // screen with colour 0 and carries on; "GameOver" shows a fixed message and ends
                // the run; any other string is ignored.
                if(str.equals("overbattle"))
                    return;
                if(str.equals("PASSALL"))
                    UiPainter.fillScreen(0);
                else if(str.equals("GameOver"))
                {
                    UiPainter.showMessage("\u904a\u6232\u7d50\u675f");
                    return;
                }
            }
        }

    }
}
