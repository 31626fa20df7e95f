/* Stand-in for the 3D engine's material (no registry serves the engine): a plain holder of its textures. */
package rajawali.materials;

import java.util.ArrayList;
import java.util.List;

import rajawali.materials.textures.ATexture;

public class Material {

	private final List<ATexture> mTextures = new ArrayList<ATexture>();
	private float mColorInfluence = 1;

	public void setColorInfluence(float influence) {
		mColorInfluence = influence;
	}

	public void addTexture(ATexture texture) throws ATexture.TextureException {
		// Never throws; the engine's throws past its texture limit.
		mTextures.add(texture);
	}

	/** Nothing is bound to a GPU here. */
	public void unbindTextures() {
	}
}
