/* Stand-in for the 3D engine's material manager (no registry serves the engine): an empty holder. */
package rajawali.materials;

public class MaterialManager {
}
