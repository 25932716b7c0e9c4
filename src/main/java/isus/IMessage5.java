package isus;

/**
 * The newest message interface. Message implements it, and with it IMessage4 and IMessage2.
 */
public interface IMessage5 extends IMessage4
{
}
