/*
 * Turns a folder JSON object into a SharedFolder plus the ResourceContainer entries listed under
 * its "resources" array, which ResourceCache.cacheResourcesFromFolder can then store.
 */
package app.sharing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import t3.utils.json.GsonFactory;
import t3.utils.json.JsonHelper;

public class FolderSnapshot
{
    public SharedFolder folder;
    public List<ResourceContainer> resources = new ArrayList<>();

    public static FolderSnapshot fromJson(JsonObject jsonObject)
    {
        FolderSnapshot folder = new FolderSnapshot();

        folder.folder = (SharedFolder)GsonFactory.getGson().fromJson(jsonObject, SharedFolder.class);

        Optional.ofNullable(JsonHelper.getElement(jsonObject, "resources"))
            .map(JsonElement::getAsJsonArray)
            .ifPresent(array -> array.forEach(obj -> {
                // Each resource is bound to the folder's hex id, and its id is appended to the
                // folder's id list without a duplicate check, so an entry repeated in the array
                // appears twice in that list.
                ResourceContainer resource = ResourceContainer.fromJson(folder.folder.getId().toHexString(), obj.getAsJsonObject());
                folder.folder.modifyResourceIds(ids -> ids.add(resource.getId().toHexString()));
                folder.resources.add(resource);
            }));

        return folder;
    }
}
