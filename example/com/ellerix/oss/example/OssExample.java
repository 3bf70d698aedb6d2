package com.ellerix.oss.example;

import com.ellerix.oss.EnableOSSAutoConfiguration;
import com.ellerix.oss.OssService;

import java.io.File;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Example application: takes the oss.* settings as --oss.x=y arguments and uploads each file
 * named on its command line, then prints isExistFile, getImageUrl and the path from getOSS2File.
 */
@SpringBootConfiguration
@EnableOSSAutoConfiguration
public class OssExample {

    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(OssExample.class, args)) {
            OssService ossService = context.getBean(OssService.class);
            for (String path : context.getBean(ApplicationArguments.class).getNonOptionArgs()) {
                File file = new File(path);
                ossService.uploadFile(file, file.getName());
                System.out.println(file.getName() + ": isExistFile=" + ossService.isExistFile(file.getName()));
                System.out.println(file.getName() + ": getImageUrl=" + ossService.getImageUrl(file.getName()));
                System.out.println(file.getName() + ": getOSS2File=" + ossService.getOSS2File(file.getName()));
            }
        }
    }
}
