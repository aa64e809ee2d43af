package com.norlelio.task.services;

import com.norlelio.task.web.TaskActionRequest;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

/**
 * Base class of the services that read uploads: gives the fields and files of a
 * multipart form request. The form is parsed on first use; for a request that is
 * not multipart the fields are the request parameters and there are no files.
 */
public abstract class AbstractMultipartFormService {
    private final TaskActionRequest request;
    private Map<String,FileItem> formData;

    /**
     * Builds the service for a request.
     * @param request the request holding the form
     */
    public AbstractMultipartFormService(TaskActionRequest request) {
        this.request = request;
    }

    /**
     * Returns the value of a form field.
     * @param name the field name
     * @return the value, or null if the field is absent
     * @throws IOException if the multipart form cannot be read
     */
    public String getField(String name) throws IOException {
        String result;
        if (isMultipart()) {
            FileItem item = getFormData().get(name);
            result = item == null || !item.isFormField() ? null : item.getString("UTF-8");
        } else {
            result = request.getParameter(name);
        }
        return result;
    }

    /**
     * Writes an uploaded file of the form to a temporary file. The caller
     * deletes it when done.
     * @param name the field name of the file
     * @return the temporary file, or null if no file was uploaded under the name
     * @throws IOException if the form or the file cannot be read or written
     */
    public File getFile(String name) throws IOException {
        File result = null;
        FileItem item = isMultipart() ? getFormData().get(name) : null;
        if (item != null && !item.isFormField()) {
            result = File.createTempFile("upload-", "-" + FilenameUtils.getName(item.getName()));
            try {
                item.write(result);
            } catch (Exception e) {
                result.delete();
                throw new IOException("Unable to write the uploaded file \"" + item.getName() + "\".", e);
            }
        }
        return result;
    }

    private boolean isMultipart() {
        return ServletFileUpload.isMultipartContent(request.getServletRequest());
    }

    private Map<String,FileItem> getFormData() throws IOException {
        if (formData == null) {
            try {
                formData = request.getMultipartFormData();
            } catch (FileUploadException e) {
                throw new IOException("Unable to read the multipart form.", e);
            }
        }
        return formData;
    }
}
