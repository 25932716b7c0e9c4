package isus;

/**
 * Marks an agent that manages the product's profiles. Agent implements it.
 */
public interface IProfileManager
{
}
