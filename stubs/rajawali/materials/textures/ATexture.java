/* Stand-in for the 3D engine's texture (no registry serves the engine): a plain holder. */
package rajawali.materials.textures;

public class ATexture {

	public static class TextureException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
