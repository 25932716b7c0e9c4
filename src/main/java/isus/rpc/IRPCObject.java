package isus.rpc;

/**
 * Marks a request to the catalog server. RPCObject implements it.
 */
public interface IRPCObject
{
}
